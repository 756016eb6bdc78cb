/*
 * Bootstrap step that refreshes the app config, with retry, through the view model's
 * configRepository.
 */
package tv.accedo.one.app.bootstrap

import app.api.ApiResult
import tv.accedo.one.core.model.config.OneConfigResponse

private class FetchConfigCoroutine(model: BootstrapViewModel) : Coroutine<ApiResult<OneConfigResponse>>(model) {
    override suspend fun BootstrapViewModel.suspendInvoke() = configRepository.refreshConfigWithRetry()
}
