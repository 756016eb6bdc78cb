/*
 * Returns the fragment's arguments bundle, or throws an IllegalStateException naming the fragment
 * when it has no arguments, so callers never receive null.
 */
package tv.accedo.one.app.personalisation

import android.os.Bundle
import androidx.fragment.app.Fragment

class FragmentArgumentsBundle(
    val fragment: Fragment,
) : () -> Bundle {

    override fun invoke(): Bundle {
        val arguments = fragment.arguments
        if (arguments != null) {
            return arguments
        }
        throw IllegalStateException("Fragment $fragment has null arguments")
    }
}
