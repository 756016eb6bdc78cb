package app.extensions

import L8.n_2

/**
 * Adds a plugin that, where a span factory for [n_2] is set, replaces it with one
 * producing [NoUnderlineCharacterStyle].
 */
fun G5.e_2.a_2.installSpanOverrides(): G5.e_2.a_2 {
    return b(
        object : G5.a_2() {
            override fun i(builder: G5.j_2.a_2) {
                val styleClass = n_2::class.java
                // Only an existing factory for n_2 is replaced. If none is set, nothing is added.
                builder.c(styleClass)?.let {
                    builder.b(styleClass) { _, _ -> createSpan() }
                }
            }

            private fun createSpan(): NoUnderlineCharacterStyle {
                return NoUnderlineCharacterStyle()
            }
        }
    )
}
