package app.extensions

import android.text.SpannableString
import android.text.style.URLSpan
import android.widget.TextView
import app.util.getViewThemeColor

/**
 * Sets the text color of a TextView using a [colorRes].
 */
fun TextView.setTextColorRes(colorRes: Int) {
    this.setTextColor(this.getViewThemeColor(colorRes))
}

/**
 * Replaces all [URLSpan] instances in the provided [textView] with a custom
 * [NoUnderlineUrlSpan] so that clickable URLs do not show an underline.
 *
 * This function copies the text of the TextView, identifies any [URLSpan]
 * objects, replaces them with an instance of [NoUnderlineUrlSpan] and sets
 * the result back on the TextView.
 */
fun TextView.replaceUrlSpans(textView: TextView) {
    // The text is copied into a SpannableString so spans can be removed and added. The result
    // replaces the text as a whole.
    val spanned = SpannableString(textView.text)
    val spans = spanned.getSpans(0, spanned.length, URLSpan::class.java)
    for (span in spans) {
        val start = spanned.getSpanStart(span)
        val end = spanned.getSpanEnd(span)
        // Start and end are read before removal, because a removed span reports -1 for both.
        spanned.removeSpan(span)
        spanned.setSpan(
            NoUnderlineUrlSpan(span.url),
            start,
            end,
            0
        )
    }
    textView.text = spanned
}
