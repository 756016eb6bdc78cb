package tv.accedo.one.app.bootstrap

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import tv.accedo.one.app.personalisation.PersonalisationDialogFragment

/**
 * Calls [listener] once the preferences prompt has closed (saved or skipped): when its fragment is
 * destroyed other than for a configuration change.
 */
internal fun PersonalisationDialogFragment.setOnCloseListener(listener: () -> Unit) {
    lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY && activity?.isChangingConfigurations != true) {
            // the prompt is destroyed inside the fragment manager's transaction; the start goes on after it
            Handler(Looper.getMainLooper()).post { listener() }
        }
    })
}
