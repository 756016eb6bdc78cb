/*
 * Holds saved instance states of text-input and checkbox views in a ViewModel, keyed by each
 * view's key; saveState fills it, and restoreState applies the states once, then empties it.
 */
package app.navigation2

import android.os.Parcelable
import android.view.View
import androidx.lifecycle.ViewModel
import tv.accedo.one.app.customview.textinput.OneInputCheckBox
import tv.accedo.one.app.customview.textinput.OneTextInputView

/**
 * Keeps the saved states of input views, keyed by each view's key, so they survive view recreation.
 */
class ViewStateStore : ViewModel() {
    val states = mutableMapOf<String, Parcelable?>()

    fun restoreState(views: Sequence<View>?) {
        // Other view types are ignored; views sharing a key all receive the same state.
        views?.forEach {
            when (it) {
                is OneTextInputView -> {
                    states[it.key]?.let { state -> it.onRestoreInstanceState(state) }
                }

                is OneInputCheckBox -> {
                    states[it.key]?.let { state -> it.onRestoreInstanceState(state) }
                }
            }
        }
        states.clear()
    }

    fun saveState(views: Sequence<View>?) {
        // Cleared first so states of views no longer present are dropped; a later view with an
        // existing key overwrites it.
        states.clear()
        views?.forEach {
            when (it) {
                is OneTextInputView -> {
                    states[it.key] = it.onSaveInstanceState()
                }

                is OneInputCheckBox -> {
                    states[it.key] = it.onSaveInstanceState()
                }
            }
        }
    }
}
