package app.extensions

import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.MarkwonSpansFactory
import org.commonmark.node.Link

/**
 * Adds a plugin that, where a span factory for [Link] is set, replaces it with one
 * producing [NoUnderlineCharacterStyle].
 */
fun Markwon.Builder.installSpanOverrides(): Markwon.Builder {
    return usePlugin(
        object : AbstractMarkwonPlugin() {
            override fun configureSpansFactory(builder: MarkwonSpansFactory.Builder) {
                val styleClass = Link::class.java
                // Only an existing factory for Link is replaced. If none is set, nothing is added.
                builder.getFactory(styleClass)?.let {
                    builder.setFactory(styleClass) { _, _ -> createSpan() }
                }
            }

            private fun createSpan(): NoUnderlineCharacterStyle {
                return NoUnderlineCharacterStyle()
            }
        }
    )
}
