package app.util

import android.content.Context
import android.provider.Settings
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Gets the [InputMethodInfo] of the default input method.
 */
fun InputMethodManager.getDefaultInputMethod(context: Context): InputMethodInfo? =
    Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        .let { defaultInputMethodId ->
            this.enabledInputMethodList.firstOrNull { it.id == defaultInputMethodId }
        }

/**
 * Run a given callback when the keyboard has entered fullscreen.
 * This utilises a simple polling method.
 */
fun InputMethodManager.whenKeyboardEnterFullscreen(
    lifecycleCoroutineScope: LifecycleCoroutineScope,
    callback: () -> Unit
): Job = lifecycleCoroutineScope.launch {
    // Polls every 10 ms. delay is cancellable, so if the lifecycle scope ends first the callback
    // never runs.
    while (!this@whenKeyboardEnterFullscreen.isFullscreenMode) {
        delay(10)
    }
    callback()
}

/**
 * Run a given callback when the keyboard has exited fullscreen.
 * This utilises a simple polling method.
 */
fun InputMethodManager.whenKeyboardExitFullscreen(
    lifecycleCoroutineScope: LifecycleCoroutineScope,
    callback: () -> Unit
): Job = lifecycleCoroutineScope.launch {
    // If the keyboard is already out of fullscreen, the callback runs on the first pass without
    // waiting.
    while (this@whenKeyboardExitFullscreen.isFullscreenMode) {
        delay(10)
    }
    callback()
}
