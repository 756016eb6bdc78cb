/*
 * A clickable URL span whose underline is cleared after the default link styling sets it.
 */
package app.extensions

import android.text.TextPaint
import android.text.style.URLSpan

class NoUnderlineUrlSpan(url: String?) : URLSpan(url) {
    override fun updateDrawState(textPaint: TextPaint) {
        super.updateDrawState(textPaint)
        textPaint.isUnderlineText = false
    }
}
