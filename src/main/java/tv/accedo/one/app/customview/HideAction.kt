/*
 * Wraps an image view as a no-argument function whose call sets it to GONE.
 */
package tv.accedo.one.app.customview

import android.view.View
import androidx.appcompat.widget.AppCompatImageView

class HideAction(private val view: AppCompatImageView) : () -> Unit {
    fun hide() {
        view.visibility = View.GONE
    }

    override fun invoke() = hide()
}
