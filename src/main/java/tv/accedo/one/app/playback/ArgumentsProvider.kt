/*
 * Supplies the fragment's arguments Bundle on demand, throwing IllegalStateException when the
 * fragment has no arguments set.
 */
package tv.accedo.one.app.playback

import android.os.Bundle
import androidx.fragment.app.Fragment

internal class ArgumentsProvider(private val fragment: Fragment) : () -> Bundle {
    public override fun `invoke`(): Bundle {
        val result: Bundle = this.fragment.getArguments()
            ?: throw IllegalStateException("Fragment " + this.fragment + " has null arguments")
        return result
    }
}
