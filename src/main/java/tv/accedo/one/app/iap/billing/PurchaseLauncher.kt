/*
 * Starts an IAP purchase for one package. It asks the view model which existing package this one
 * replaces and which purchase operation applies, logs both SKUs, then hands off to the plugin.
 */
package tv.accedo.one.app.iap.billing

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import tv.accedo.one.core.plugins.interfaces.IapPlugin
import tv.accedo.one.core.plugins.interfaces.IapPlugin.OnePackage
import app.logging.Logger

internal class PurchaseLauncher(
    private val viewModel: BillingViewModel,
    private val op: OnePackage,
    private val plugin: IapPlugin,
    private val activity: Activity
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val sp = viewModel.findPackageToReplace(op)
        val purchaseOperation = viewModel.getPurchaseOperation(op)
        // The replaced SKU is null when no package is being replaced.
        val sp1 = sp?.skuDetails?.sku
        val op1 = op.skuDetails.sku
        Logger.info("Performing IAP $purchaseOperation operation with \n\tSKU to replace: $sp1\n\tSKU to purchase: $op1")
        plugin.purchase(activity, viewModel, op, sp, purchaseOperation)
    }

}
