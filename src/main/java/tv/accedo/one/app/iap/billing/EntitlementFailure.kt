/*
 * Handles a failed entitlement fetch by recording an IAP error whose reason depends on the current
 * billing state, then posting the offers-loading-failed state.
 */
package tv.accedo.one.app.iap.billing

import kotlinx.coroutines.flow.FlowCollector
import tv.accedo.one.core.model.ProfileComponent
import tv.accedo.one.core.plugins.interfaces.IapPlugin.IapException

internal class EntitlementFailure(private val viewModel: BillingViewModel) {
    suspend operator fun invoke(collector: FlowCollector<ProfileComponent>, e: Throwable) {
        viewModel.setErrorReason(
            IapException(
                if (viewModel.state.value == BillingViewModel.State.PURCHASING) {
                    IapException.Reason.PURCHASE_PROFILE_ENTITLEMENTS_UNAVAILABLE
                } else {
                    IapException.Reason.OFFERS_LOADING_PROFILE_ENTITLEMENTS_UNAVAILABLE
                },
                "Failed to get user profile entitlements after 5 attempt(s).",
            )
        )
        viewModel._state.postValue(BillingViewModel.State.OFFERS_LOADING_FAILED)
    }
}
