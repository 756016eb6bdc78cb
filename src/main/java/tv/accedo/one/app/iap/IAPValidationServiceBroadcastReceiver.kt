/*
 * Shows the purchase success dialog when IAPValidationService's success broadcast arrives, but
 * only while the given activity is resumed. It adds itself as a lifecycle observer when
 * constructed, registers for the local broadcast on ON_RESUME and unregisters on ON_PAUSE. A
 * broadcast sent while the activity is paused is therefore missed, not queued.
 */
package tv.accedo.one.app.iap

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Listen on the broadcasts from IAPValidationService and handle incoming intents.
 */
class IAPValidationServiceBroadcastReceiver(
    private val activity: AppCompatActivity
) : BroadcastReceiver(), LifecycleObserver {

    init {
        // Observing from init ties registration to the activity's lifecycle, so callers only need
        // to construct the receiver.
        activity.lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        LocalBroadcastManager.getInstance(activity)
            .registerReceiver(this, IntentFilter("BROADCAST_VALIDATION_SUCCESSFUL"))
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A new success-state dialog is shown for each broadcast received, using the tag
        // "SUCCESS".
        IAPPurchaseDialogFragment()
            .withState(IAPPurchaseDialogFragment.State.SUCCESS)
            .show(activity.supportFragmentManager, "SUCCESS")
    }
}
