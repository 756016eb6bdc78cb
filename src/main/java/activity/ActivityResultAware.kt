package activity

import app.activityresult.ActivityResultRequester

/** An activity that can start other activities for a result on behalf of navigation. */
interface ActivityResultAware {
    val requestActivityForResult: ActivityResultRequester
}
