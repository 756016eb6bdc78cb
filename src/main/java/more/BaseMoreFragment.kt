package more

import activity.ActivityResultAware
import androidx.fragment.app.Fragment
import app.activityresult.ActivityResultRequester

/** The base of the More screens: a fragment that can start activities for a result for navigation. */
abstract class BaseMoreFragment : Fragment(), ActivityResultAware {
    override val requestActivityForResult = ActivityResultRequester(this)
}

/** The More items list's name for the same base. */
typealias MoreBaseFragment = BaseMoreFragment
