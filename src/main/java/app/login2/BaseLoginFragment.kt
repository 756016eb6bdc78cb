package app.login2

import androidx.fragment.app.Fragment

/** Base of the TV-provider sign-in screens. */
open class BaseLoginFragment : Fragment()
