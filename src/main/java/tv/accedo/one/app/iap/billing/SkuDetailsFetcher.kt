/*
 * Looks up SKU details for a fixed list of SKU strings through the view model's IAP plugin,
 * passing a copied list.
 */
package tv.accedo.one.app.iap.billing

import kotlinx.coroutines.CoroutineScope
import tv.accedo.one.core.plugins.interfaces.IapPlugin.SkuDetails

internal class SkuDetailsFetcher(
    private val viewModel: BillingViewModel,
    private val skus: ArrayList<String>
) {
    suspend operator fun invoke(scope: CoroutineScope): List<SkuDetails> {
        return viewModel.iapPlugin.getSkuDetails(skus.toList())
    }
}
