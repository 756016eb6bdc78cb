package app.text

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.widget.TextView
import androidx.core.text.HtmlCompat

/**
 * Sets a text whose html links and bare web addresses are clickable.
 */
class TextLinkifier private constructor(private val context: Context) {

    fun setLinkedText(textView: TextView, text: String) {
        val linked = SpannableString(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT))
        val anchors = linked.getSpans(0, linked.length, URLSpan::class.java)
            .map { Triple(it, linked.getSpanStart(it), linked.getSpanEnd(it)) }
        // Linkify drops the links a text already has, so the html's links are put back after it.
        Linkify.addLinks(linked, Linkify.WEB_URLS)
        anchors.forEach { (span, start, end) -> linked.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        textView.text = linked
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    companion object {
        fun forContext(context: Context) = TextLinkifier(context)
    }
}
