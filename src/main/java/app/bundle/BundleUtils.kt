/*
 * Writes a value into a Bundle, picking the put method by its type.
 */
package app.bundle

import android.os.Bundle
import app.logging.Logger

/**
 * Helper to deal with android bundle instances.
 */
fun Bundle.putBundleValue(key: String, data: Any?) {
    // Null and other types are only logged, leaving the bundle unchanged.
    when (data) {
        is String -> putString(key, data)
        is Int -> putInt(key, data)
        is Boolean -> putBoolean(key, data)
        else -> Logger.warn("Unsupported bundle.put() type: $data, ignoring.")
    }
}
