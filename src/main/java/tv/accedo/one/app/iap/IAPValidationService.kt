/*
 * Retries backend validation of in-app purchases that the store still reports and that are
 * recorded as pending for the logged-in user. onHandleIntent first checks login, an enabled IAP
 * config and the plugin. It then launches a coroutine that waits for the intent's backoff and
 * handles each pending, unacknowledged purchase: validate it, acknowledge it, consume it if it is
 * consumable, and drop its order id. If any purchase is still unvalidated, the service starts
 * itself again with a longer backoff, unless the app is in the background on Android O or newer.
 * Progress goes to validationLog, and full success is announced with the local
 * "BROADCAST_VALIDATION_SUCCESSFUL" broadcast.
 */
package tv.accedo.one.app.iap

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.api.getOrThrow
import app.device.FeatureFlags
import app.user2.PurchaseStore
import app.user2.UserDataStore
import app.user3.BillingRepository
import app.user3.ConfigRepository
import app.user3.UserRepository
import app.util.findFirstEnabledIap
import app.util.isAppInForeground
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.logging.Logger
import tv.accedo.one.core.datastore.AuthState
import tv.accedo.one.core.plugins.interfaces.IapPlugin
import javax.inject.Provider

/**
 * Triggers IAP purchase validation with backend where even if the first attempt fails,
 * it restarts itself with a growing delay, unless the app is in the background on Android O and newer.
 * The service can be started calling the companion object start() method.
 */
@AndroidEntryPoint(IntentService::class)
class IAPValidationService : Hilt_IAPValidationService("IAPValidationService") {

    companion object {

        /**
         * Upper bound on the retry backoff; each restart adds MIN_DELAY until this cap is reached.
         */
        const val MAX_DELAY = 5 * 60 * 1000L // 5 minutes
        const val MIN_DELAY = 10 * 1000L // 10 seconds
        const val EXTRA_BACKOFF = "extra_backoff"
        /**
         * Shared across all runs and observable from UI code; postValue is used throughout because
         * the writes happen off the main thread.
         */
        val validationLog = MutableLiveData<String>()

        /**
         * Starts IAPValidationService
         * @param backoff delay in milliseconds before the validation starts (default: 0)
         * */
        fun start(
            context: Context,
            backoff: Long = 0L
        ) {
            Logger.d("IAPValidationService.start()")

            // Each call sends a new intent, and the backoff travels as an extra that
            // onHandleIntent reads back.
            context.startService(
                Intent(context, IAPValidationService::class.java)
                    .putExtra(EXTRA_BACKOFF, backoff)
            )
        }
    }

    @Inject
    lateinit var userDataStore: UserDataStore

    @Inject
    lateinit var billingDataStore: PurchaseStore

    @Inject
    lateinit var billingRepository: BillingRepository

    @Inject
    lateinit var userRepository: UserRepository

    @Inject
    lateinit var configRepository: ConfigRepository

    @Inject
    lateinit var iapPlugin: Provider<IapPlugin>

    override fun onHandleIntent(intent: Intent?) {

        validationLog.postValue("Started IAP background validation service.")
        Logger.i("Started IAP background validation service.")

        // Without a logged-in user there are no pending order ids to look up, so the service stops
        // before reading config or purchases.
        if (userDataStore.getAuthState() != AuthState.LOGGED_IN) {
            validationLog.postValue("No user is logged in, finishing.")
            Logger.i("No user is logged in, finishing.")
            stopSelf()
            return
        }

        val iap = configRepository.getS3Config().findFirstEnabledIap()
        // The plugin is resolved through the Provider on each intent, and a null result is treated
        // the same as a disabled IAP feature.
        val iapPlugin = iapPlugin.get()

        if (iap != null && iapPlugin != null) {

            // The debug flag ends the run before any purchase is read, so no retry is scheduled
            // either.
            if (FeatureFlags.blockIapCoreValidation) {
                Logger.i("Skipping CORE purchase validation due to DebugSettings.")
                stopSelf()
                return
            }

            // The work runs in GlobalScope, so onHandleIntent returns at once; the coroutine calls
            // stopSelf itself when it finishes.
            GlobalScope.launch(Dispatchers.IO) {

                // A missing extra reads as 0, so a plain start validates immediately without
                // waiting.
                val delay = intent?.extras?.getLong(EXTRA_BACKOFF) ?: 0L

                // Grows the wait linearly and caps it. Starting from 0 the restarts use 10000,
                // 20000, 30000 ms and so on; from a backoff of 295000 the next is min(305000,
                // 300000) = 300000.
                val nextDelay = min(MIN_DELAY + delay, MAX_DELAY)

                if (delay > 0) {
                    // The local Long named delay shadows the coroutine function, so this call
                    // suspends for that many milliseconds.
                    delay(delay)
                }

                val user = userDataStore.getUserData()
                // If the store query fails, the run ends without scheduling a retry.
                val pastPurchases = try {
                    iapPlugin.getPurchases()
                } catch (e: Exception) {
                    validationLog.postValue("Failed to get past purchases from store.")
                    Logger.e(e, "Failed to get past purchases from store.")
                    stopSelf()
                    return@launch
                }
                val pendingOrderIds = billingDataStore.getOrderIds(user.userId)
                // Only purchases that are both recorded as pending for this user and not yet
                // acknowledged by the store are retried.
                val pendingIds = pastPurchases.filter { purchase ->
                    pendingOrderIds.contains(purchase.orderId) && !purchase.isAcknowledged
                }

                if (pendingIds.isEmpty()) {
                    validationLog.postValue("Nothing to validate, finishing.")
                    Logger.i("Nothing to validate, finishing.")
                    stopSelf()
                    return@launch
                }

                val validatedOrderIdSet = hashSetOf<String>()

                // try to validate all the purchases
                pendingIds.forEach { purchase ->
                    try {
                        validationLog.postValue("Found unvalidated purchase with orderId ${purchase.orderId}. Trying to validate again.")
                        Logger.i("Found unvalidated purchase with orderId ${purchase.orderId}. Trying to validate again.")
                        // getOrThrow turns a failed backend result into an exception that the
                        // catch below absorbs. The purchase then stays pending and is not added to
                        // validatedOrderIdSet.
                        billingRepository.validatePurchase(purchase).getOrThrow()

                        val packageType = billingRepository.findPackageType(purchase)
                        iapPlugin.acknowledgePurchase(purchase, packageType)
                        // Removing the order id only after acknowledgement means a failure part
                        // way through leaves the purchase eligible for the next attempt.
                        billingDataStore.removeOrderId(user.userId, purchase.orderId)
                        validatedOrderIdSet.add(purchase.orderId)

                        validationLog.postValue("Successfully validated purchase with orderId ${purchase.orderId}. Deleting from pendingOrderId-s.")
                        Logger.d("Successfully validated purchase with orderId ${purchase.orderId}. Deleting from pendingOrderId-s.")

                        // Consumable packages are consumed after being acknowledged.
                        if (packageType == IapPlugin.OnePackage.Type.CONSUMABLE) {
                            validationLog.postValue("Consuming one-time purchase with orderId: ${purchase.orderId}")
                            Logger.i("Consuming one-time purchase with orderId: ${purchase.orderId}")

                            iapPlugin.consumePurchase(purchase, packageType)

                            validationLog.postValue("Purchase with orderId: ${purchase.orderId} successfully consumed.")
                            Logger.i("Purchase with orderId: ${purchase.orderId} successfully consumed.")
                        }
                    } catch (e: Exception) {
                        validationLog.postValue("Failed to validate purchase with orderId ${purchase.orderId}. Retrying on in $nextDelay milliseconds.")
                        Logger.w("Failed to validate purchase with orderId ${purchase.orderId}. Retrying on in $nextDelay milliseconds.")
                    }
                }

                // Called after the loop, whatever each purchase's outcome; its return value is not
                // used here.
                userRepository.getProfile()

                // Any purchase missing from the validated set means at least one failed, and that
                // selects the retry branch below.
                val pendingOrderId = pendingIds.firstOrNull { !validatedOrderIdSet.contains(it.orderId) }

                // dispatch success broadcast or schedule service restart
                if (pendingOrderId == null) {

                    validationLog.postValue("All pending purchases validated successfully.")
                    LocalBroadcastManager.getInstance(this@IAPValidationService)
                        .sendBroadcast(Intent("BROADCAST_VALIDATION_SUCCESSFUL"))

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !this@IAPValidationService.isAppInForeground()
                ) {
                    // On Android O and newer the retry chain ends here while the app is in the
                    // background; a later explicit start is needed to resume.
                    Logger.i("Service not restarted due app is in the background.")
                } else {
                    // Restarting passes the grown delay, and the next run waits that long before
                    // validating.
                    start(this@IAPValidationService, nextDelay)
                }

                stopSelf()
            }
        } else {
            validationLog.postValue("IAP feature not enabled. Finishing.")
            Logger.i("IAP feature not enabled. Finishing.")
            stopSelf()
        }
    }
}
