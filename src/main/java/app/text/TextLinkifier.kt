package app.text

import android.content.Context
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.widget.TextView
import androidx.core.text.HtmlCompat

/**
 * Sets a text whose html links and bare web addresses are clickable.
 */
class TextLinkifier private constructor(private val context: Context) {

    fun setLinkedText(textView: TextView, text: String) {
        textView.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT)
        Linkify.addLinks(textView, Linkify.WEB_URLS)
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    companion object {
        fun forContext(context: Context) = TextLinkifier(context)
    }
}
