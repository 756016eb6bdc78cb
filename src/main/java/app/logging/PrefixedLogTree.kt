package app.logging

class PrefixedLogTree : Z8.a_2.a_3() {
    override fun l(
        priority: Int,
        tag: String?,
        message: String,
        t: Throwable?,
    ) {
        super.l(priority, tag, withPrefix(message), t)
    }

    companion object {
        /**
         * Computed once, on first use. The suffix is Dev only when the URL text contains
         * "dev.core"; otherwise it is Prod.
         */
        private val label =
            lazy {
                "A1-R1.99.4-${if ("https://{{app.orgHash}}.customer.platform.example/{{app.apiHash}}".contains("dev.core")) "Dev" else "Prod"}"
            }

        fun getPrefix() = label.value

        /**
         * A tab separates the prefix from the message.
         */
        fun withPrefix(str: String) = "${getPrefix()}:\t$str"
    }
}
