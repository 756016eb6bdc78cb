/*
 * A span that only turns underline off when the text it covers is drawn.
 */
package app.extensions

import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance

class NoUnderlineCharacterStyle : CharacterStyle(), UpdateAppearance {
    override fun updateDrawState(tp: TextPaint) {
        tp.isUnderlineText = false
    }
}
