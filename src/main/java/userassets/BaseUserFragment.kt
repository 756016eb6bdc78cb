package userassets

import activity.ActivityResultAware
import androidx.fragment.app.Fragment
import app.activityresult.ActivityResultRequester

/** The base of the user's asset screens (favourites, watch history). */
abstract class BaseUserFragment : Fragment(), ActivityResultAware {
    override val requestActivityForResult = ActivityResultRequester(this)
}
