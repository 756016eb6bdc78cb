/*
 * Supplies the fragment captured at construction, unchanged, each time it is invoked.
 */
package tv.accedo.one.app.playback

import androidx.fragment.app.Fragment

internal class FragmentProvider(private val fragment: Fragment) : () -> Fragment {
    public override fun `invoke`(): Fragment {
        val result: Fragment = this.fragment
        return result
    }
}
