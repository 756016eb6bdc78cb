package app.activityresult

import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCaller
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Starts an activity and suspends until its result comes back. Must be created while the
 * [caller] is being initialised (before it is started), as activity result launchers require.
 */
class ActivityResultRequester(caller: ActivityResultCaller) {
    private var pending: CancellableContinuation<ActivityResult>? = null

    private val launcher = caller.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        pending?.takeIf { it.isActive }?.resume(result)
        pending = null
    }

    suspend fun launch(intent: Intent): ActivityResult = suspendCancellableCoroutine { continuation ->
        pending = continuation
        launcher.launch(intent)
    }
}
