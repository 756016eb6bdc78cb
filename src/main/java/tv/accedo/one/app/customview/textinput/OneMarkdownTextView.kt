/*
 * A text view that renders markdown with Markwon and decides where link clicks go. If a
 * NavigationListener is set, each link becomes an internal or external navigation action. Without
 * one, http and https links open in a Custom Tab on non-TV devices, and any other link is only
 * logged. setMarkdown also makes the view focusable only when the rendered text holds links. When
 * the view gains focus it sends itself a D-pad right press.
 */
package tv.accedo.one.app.customview.textinput

import timber.log.Timber

import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.core.spans.LinkSpan
import android.graphics.Rect
import android.net.Uri
import android.util.AttributeSet
import android.view.KeyEvent
import android.webkit.URLUtil
import androidx.appcompat.widget.AppCompatTextView
import app.extensions.installSpanOverrides
import app.navigation.NavigationListener
import app.util.isTvDevice
import android.content.Context
import androidx.browser.customtabs.CustomTabsIntent
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.OneActionNavigateExternalLink
import tv.accedo.one.core.model.OneActionNavigateInternal

class OneMarkdownTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    /**
     * Read each time a link is clicked, not when setMarkdown runs, so setting it after setMarkdown
     * still takes effect.
     */
    var navigationListener: NavigationListener? = null

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        // Simulate a D-pad right press once focus arrives
        if (focused) {
            // A down event followed by an up event, so handlers that act on either phase see a
            // whole key press.
            this.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
            this.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
        }
    }

    fun setMarkdown(markdown: String) {
        // A new Markwon instance with its own link resolver is built on every call.
        val markwon = Markwon.builder(context).installSpanOverrides().usePlugin(object: AbstractMarkwonPlugin() {
            override fun configureConfiguration(builder: MarkwonConfiguration.Builder) {
                builder.linkResolver { view, link ->
                    navigationListener?.let {
                        // Only that one custom-scheme link maps to the internal
                        // TERMS_AND_CONDITIONS destination; every other link, relative or not,
                        // goes out as an external-link action.
                        when (link) {
                            "accedooneca:TERMS_AND_CONDITIONS" -> it.handleAction(OneActionNavigateInternal.instance("TERMS_AND_CONDITIONS"), GlobalBindingContext.current)
                            else -> it.handleAction(OneActionNavigateExternalLink.instance(link), GlobalBindingContext.current)
                        }
                    } ?: run {
                        // A mailto: link with no listener fails both URL checks and is only
                        // logged, and on a TV device even an https link is only logged.
                        if (!context.isTvDevice && (URLUtil.isHttpUrl(link) || URLUtil.isHttpsUrl(link))) {
                            // Without a listener, web links open in a Custom Tab
                            val intent = CustomTabsIntent.Builder().build()
                            intent.launchUrl(context, Uri.parse(link))
                            Timber.d("No navigation listener to be attached to OneMarkdownTextView. Use Chrome Tab directly.")
                        } else {
                            Timber.w("No navigation listener to be attached to OneMarkdownTextView, nor the link is a valid URL. Skipping navigation for link: $link.")
                        }
                    }
                }
            }
        }).build()
        // toMarkdown parses and renders to a Spanned, which is scanned for LinkSpan below after it
        // is applied to the view.
        val markdownSpanned = markwon.toMarkdown(markdown)
        markwon.setParsedMarkdown(this, markdownSpanned)

        val linkSpans = markdownSpanned.getSpans(0, markdownSpanned.length, LinkSpan::class.java)
        // The view can take focus only when the rendered text has at least one LinkSpan span.
        // Without one, the key presses sent in onFocusChanged never happen.
        isFocusable = linkSpans.isNotEmpty()
    }
}
