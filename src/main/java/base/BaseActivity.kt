package base

import activity.ActivityResultAware
import androidx.appcompat.app.AppCompatActivity
import app.activityresult.ActivityResultRequester
import tv.accedo.one.app.OneApplication

/** Base of the app's activities: they can start activities for a result. */
open class BaseActivity : AppCompatActivity(), ActivityResultAware {
    override val requestActivityForResult = ActivityResultRequester(this)

    override fun onUserInteraction() = OneApplication.onUserInteraction()
}
