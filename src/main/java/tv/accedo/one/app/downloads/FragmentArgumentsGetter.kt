/*
 * Supplies a fragment's arguments on demand and throws IllegalStateException when the fragment has
 * none, instead of returning null.
 */
package tv.accedo.one.app.downloads

import android.os.Bundle

import androidx.fragment.app.Fragment

class FragmentArgumentsGetter(
    private val fragment: Fragment
) : () -> Bundle {
    override fun invoke(): Bundle {
        return fragment.arguments ?: throw IllegalStateException(
            "Fragment $fragment has null arguments"
        )
    }
}
