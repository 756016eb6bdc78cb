/*
 * On each broadcast, reads the stored app config in a background coroutine, retrying while the
 * stored file cannot be read. It then reports the device's capabilities to Amazon from three
 * inputs: the login state, the config's enabled accounts and the deeplink receiver name. Any
 * failure ends as a logged error, and nothing is sent.
 */
package tv.accedo.one.app

import kotlinx.coroutines.flow.firstOrNull
import android.content.Context
import android.content.Intent
import app.di.BaseBroadcastReceiver
import app.logging.Logger
import app.user2.UserDataStore
import app.util.hasEnabledAccounts
import app.util.ignore
import app.util.sendAmazonCapabilities
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.launch
import kotlin.reflect.typeOf
import secure.storage.KeyValueStorage
import secure.storage.SecureFileStorage
import tv.accedo.one.core.datastore.AuthState
import tv.accedo.one.core.model.config.OneConfigResponse
import tv.accedo.one.core.model.config.S3Config

@AndroidEntryPoint(BaseBroadcastReceiver::class)
class FireTvCapabilityRequestReceiver : Hilt_FireTvCapabilityRequestReceiver() {

    @Inject
    lateinit var userDataStore: UserDataStore

    @Inject
    @field:Named("deeplinkReceiver")
    lateinit var deeplinkReceiver: String

    override fun onReceive(context: Context, intent: Intent?) {

        // The generated Hilt base injects userDataStore and deeplinkReceiver here, so they can
        // only be used after this call.
        super.onReceive(context, intent)

        // Work runs in a coroutine so onReceive returns at once. A failure is logged, as nothing
        // else handles it.
        GlobalScope.launch(CoroutineExceptionHandler { _, error -> Logger.error(error) }) {

            val storage = SecureFileStorage(context)
            val s3Config = flow<S3Config?> {
                // A missing entry makes the cast below throw NullPointerException, which the retry
                // treats like a storage error.
                val response = storage.read(
                    "KEY_CONFIG_RESPONSE",
                    typeOf<OneConfigResponse>()
                ) as OneConfigResponse
                emit(response.config.runtime.s3Config)
            }.retryWhen { cause, attempt ->
                // retry if file is not found or corrupted
                if ((cause is KeyValueStorage.StorageException || cause is NullPointerException) && attempt < 5) {
                    // Attempts count from 0, so at most five retries follow the first read, 3
                    // seconds apart. That is six reads and about 15 seconds of waiting in all.
                    Logger.info("Reading offline config file failed on attempt #$attempt. Wait a few seconds, and retry.")
                    delay(3000)
                    true
                } else {
                    // The null is taken as the first value, so config resolves to null and the
                    // exception below is what gets logged.
                    emit(null)
                    false

                }
            }

            // A stored config with no S3 settings also ends up here.
            val config = s3Config.firstOrNull()
                ?: throw Exception("Loading offline config has failed.")

            // Sends the login flag, whether the config has enabled accounts, and the receiver
            // name.
            context.sendAmazonCapabilities(
                userDataStore.getAuthState() == AuthState.LOGGED_IN,
                config.hasEnabledAccounts(),
                deeplinkReceiver
            )
        }.ignore()
    }
}
