package app.plugins

import android.content.Context

/**
 * The id of the string resource "<namespace>_<key>" that names a plugin's class, or 0.
 */
fun Context.resourceIdFor(namespace: String, key: String): Int =
    resources.getIdentifier("${namespace}_$key", "string", packageName)
