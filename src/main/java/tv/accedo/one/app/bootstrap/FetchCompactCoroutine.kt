/*
 * Bootstrap step that refreshes the user's favorites through userRepository, yielding an ApiResult
 * of CompactResponse.
 */
package tv.accedo.one.app.bootstrap

import app.api.ApiResult
import tv.accedo.one.core.model.content.CompactResponse

private class FetchCompactCoroutine(model: BootstrapViewModel) : Coroutine<ApiResult<CompactResponse>>(model) {
    override suspend fun BootstrapViewModel.suspendInvoke() = userRepository.refreshFavorites()
}
