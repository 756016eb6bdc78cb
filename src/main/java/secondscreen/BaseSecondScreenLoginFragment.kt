package secondscreen

import androidx.fragment.app.Fragment

/** Base of the second-screen login screen. */
open class BaseSecondScreenLoginFragment : Fragment()
