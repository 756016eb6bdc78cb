/*
 * Exposes the view model's Application through a plain extension function.
 */
package ui.style

import android.app.Application
import androidx.lifecycle.AndroidViewModel

fun AndroidViewModel.getApplication2(): Application {
    return getApplication()
}
