/*
 * Wraps this intent in a system chooser with the given title.
 */
package app.extensions

import android.content.Intent

fun Intent.createChooserIntent(title: String): Intent =
    Intent.createChooser(this, title)
