package tv.accedo.one.core.plugins.interfaces

import android.content.Context

/**
 * An extension that a video ads plugin loads, built from its configured properties (JSON text).
 */
interface ExtensionPlugin {
    fun interface ExtensionPluginFactory {
        fun create(context: Context, properties: String): ExtensionPlugin
    }
}
