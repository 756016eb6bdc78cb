/*
 * Wraps a fixed fragment as a no-argument function that returns it on every call.
 */
package tv.accedo.one.app.page

import androidx.fragment.app.Fragment
import kotlin.jvm.internal.Lambda

class FragmentProvider(private val fragment: Fragment) : Lambda<Fragment>(0), Function0<Fragment> {
    override fun invoke(): Fragment {
        return fragment
    }
}
