package app.plugins

import android.content.Context

/**
 * The id of the string resource "<namespace>_<key>" that names a plugin's class, or 0. Resource
 * names hold no '-', so "analytics-v2" is read as "analytics_v2".
 */
fun Context.resourceIdFor(namespace: String, key: String): Int =
    resources.getIdentifier("${namespace}_$key".replace('-', '_'), "string", packageName)
