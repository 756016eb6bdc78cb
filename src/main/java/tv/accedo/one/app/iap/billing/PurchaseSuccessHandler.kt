/*
 * Processes a completed purchase: stores its order ID as pending for the user, then validates and
 * acknowledges it, tracks it and marks purchasing as succeeded. On failure it counts retries in
 * the view model and re-runs the success path until five failures. It then records an error, marks
 * purchasing failed and starts the validation service.
 */
package tv.accedo.one.app.iap.billing

import kotlinx.coroutines.CoroutineScope
import tv.accedo.one.app.iap.IAPValidationService
import tv.accedo.one.core.plugins.interfaces.IapPlugin.IapException
import tv.accedo.one.core.plugins.interfaces.IapPlugin.OnePurchase
import tv.accedo.one.core.plugins.interfaces.IapPlugin.SkuDetails
import app.logging.Logger

internal class PurchaseSuccessHandler(
    private val purchase: OnePurchase,
    private val viewModel: BillingViewModel,
    private val skuDetails: SkuDetails
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        Logger.debug("processPurchases: Saving orderId: ${purchase.orderId} as pending for user")
        // The order ID is saved before validation, so it is recorded even when validation throws.
        viewModel.billingDataStore.addOrderId(viewModel.userId, purchase.orderId)
        try {
            viewModel.billingRepository.validateAndAcknowledge(purchase)
            viewModel.track(viewModel.analytics, purchase, skuDetails)
            viewModel._state.value = BillingViewModel.State.PURCHASING_SUCCESS
        } catch (e: Exception) {
            Logger.error(e)
            // The counter lives on the view model, so it persists across repeated handler runs;
            // for example, the fifth consecutive failure reaches 5 and ends the retries.
            viewModel.retryCounter++
            if (viewModel.retryCounter >= 5) {
                Logger.error(
                    e,
                    "Purchase validation failed, number of retries exhausted. Starting incremental retry service."
                )
                // Reset so a later purchase starts counting from zero.
                viewModel.retryCounter = 0

                viewModel.setErrorReason(
                    if (e is IapException) e else IapException(
                        IapException.Reason.PURCHASE_VALIDATION_FAILED,
                        "Purchase validation failed, number of retries exhausted. Starting incremental retry service.\nError message: ${e.message}",
                        purchase.orderId
                    )
                )
                viewModel._state.value = BillingViewModel.State.PURCHASING_FAILED
                IAPValidationService.start(viewModel.application, 10_000)
            } else {
                Logger.info("validatePurchase: Validation has failed. Trying again: ${viewModel.retryCounter + 1}/5")
                viewModel.onPurchaseSuccess(purchase, skuDetails)
            }
        }
    }
}
