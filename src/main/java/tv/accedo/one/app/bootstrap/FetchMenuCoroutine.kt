/*
 * Bootstrap step that refreshes the menu, with retry, through the view model's configRepository.
 */
package tv.accedo.one.app.bootstrap

import app.api.ApiResult
import tv.accedo.one.core.model.config.OneMenu

private class FetchMenuCoroutine(model: BootstrapViewModel) : Coroutine<ApiResult<OneMenu>>(model) {
    override suspend fun BootstrapViewModel.suspendInvoke() = configRepository.refreshMenuWithRetry()
}
