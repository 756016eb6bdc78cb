/*
 * Forwards every Timber message to logger plugins that are found at construction time. String
 * resources whose names start with "log_" are read as class names, and each class is loaded by
 * reflection. Its static FACTORY field must hold a LoggerPlugin.Factory, which then creates one
 * plugin for the application. This tree never calls the DebugTree implementation, so it only
 * forwards messages and does not write them itself.
 */
package app.logging

import timber.log.Timber

import android.annotation.SuppressLint
import android.app.Application
import android.content.res.Resources.ID_NULL
import android.util.Log
import tv.accedo.one.app.R
import app.logging.plugin.LoggerPlugin

@SuppressLint("LogNotTimber")
class PluginLoggerTree(
    private val application: Application,
) : Timber.DebugTree() {
    /**
     * Built once, eagerly, when the tree is constructed. A class that fails to load or has the
     * wrong FACTORY is logged as a warning and dropped, so the remaining plugins still load.
     */
    private val plugins =
        R.string::class.java
            .run {
                fields.filter { it.name.startsWith("log_") }
            }.map {
                // getIdentifier returns ID_NULL (0) when no resource matches, and the next filter
                // removes those entries.
                application.resources.getIdentifier(it.name, "string", application.packageName)
            }.filter {
                it != ID_NULL
            }.map {
                application.getString(it)
            }.filter {
                // Only strings under the expected package prefix are treated as class names. Other
                // log_ strings are ignored.
                it.startsWith("tv.accedo.one.log.")
            }.mapNotNull { className ->
                try {
                    // get(null) reads a static field. A value that is not a Factory is turned into
                    // a ClassCastException so that it goes through the same warning path as a
                    // missing class.
                    Class
                        .forName(className)
                        .getDeclaredField("FACTORY")
                        .get(null)
                        .takeIf { it is LoggerPlugin.Factory }
                        ?: throw ClassCastException("Cannot cast $className to ${LoggerPlugin.Factory::class.java.simpleName}.")
                } catch (e: Exception) {
                    Log.w("LoggerPluginTrees", PrefixedLogTree.withPrefix("Failed LoggerPlugin.Factory initialization."), e)
                    null
                }
            }.filterIsInstance<LoggerPlugin.Factory>()
            .map { it.create(application) }
            .also {
                if (it.isNotEmpty()) {
                    Log.i("LoggerPluginTrees", PrefixedLogTree.withPrefix("${it.size} additional logger(s) attached."))
                }
            }

    override fun log(
        priority: Int,
        tag: String?,
        message: String,
        t: Throwable?,
    ) {
        // Exceptions are caught per plugin, so one failing plugin neither stops delivery to the
        // others nor reaches the caller.
        plugins.forEach { l ->
            try {
                l.log(priority, tag, message, t)
            } catch (e: Exception) {
                Log.w("LoggerPluginTrees", PrefixedLogTree.withPrefix("Error when forwarding log message to ${l::class.java.simpleName}"), e)
            }
        }
    }
}
