/*
 * Re-fetches the user profile and emits it downstream unless the profile reports entitlement
 * errors.
 */
package tv.accedo.one.app.iap.billing

import kotlinx.coroutines.flow.FlowCollector
import app.api.getOrThrow
import tv.accedo.one.core.model.ProfileComponent
import app.logging.Logger

internal class EntitlementCheck(private val viewModel: BillingViewModel) {
    suspend operator fun invoke(collector: FlowCollector<ProfileComponent>) {
        Logger.info("Re-fetching profile to validate existing entitlements.")
        viewModel.userRepository.getProfile().getOrThrow().let {
            // If the view model maps non-null entitlement errors to an exception, that exception
            // is thrown and the emit below is skipped.
            it.metadata.errors?.entitlements?.let { errors ->
                viewModel.toException(errors)
            }?.let { exception ->
                throw exception
            }
            collector.emit(it)
        }
    }
}
