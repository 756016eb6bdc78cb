package base

import activity.ActivityResultAware
import app.activityresult.ActivityResultRequester

/** Base of the programme guide's screens: they can start activities for a result. */
open class EpgBaseFragment : BaseFragment(), ActivityResultAware {
    override val requestActivityForResult = ActivityResultRequester(this)
}
