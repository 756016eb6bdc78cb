/*
 * Timber debug tree that puts a build label and a tab in front of every message. The label is
 * computed lazily once in the companion, and withPrefix is shared with other loggers.
 */
package app.logging

import timber.log.Timber

class PrefixedLogTree : Timber.DebugTree() {
    override fun log(
        priority: Int,
        tag: String?,
        message: String,
        t: Throwable?,
    ) {
        super.log(priority, tag, withPrefix(message), t)
    }

    companion object {
        private val label =
            lazy {
                "A1-R1.99.4-${if ("https://{{app.orgHash}}.customer.platform.example/{{app.apiHash}}".contains("dev.core")) "Dev" else "Prod"}"
            }

        fun getPrefix() = label.value

        fun withPrefix(str: String) = "${getPrefix()}:\t$str"
    }
}
