/*
 * Flow collector that ignores the emitted profile and runs the stored block in the stored scope
 * once per emission.
 */
package tv.accedo.one.app.iap.billing

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.CoroutineScope
import tv.accedo.one.core.model.ProfileComponent

internal class ProfileCollector(
    private val block: suspend CoroutineScope.() -> Unit,
    private val scope: CoroutineScope
) : FlowCollector<ProfileComponent> {
    override suspend fun emit(value: ProfileComponent) {
        block(scope)
    }
}
