package authflow

import base.BaseActivity

/** Base of the sign-in activity: an app activity that can start activities for a result. */
open class BaseAuthenticationActivity : BaseActivity()
