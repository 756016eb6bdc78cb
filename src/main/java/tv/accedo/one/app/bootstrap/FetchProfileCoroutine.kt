package tv.accedo.one.app.bootstrap

import app.api.ApiResult
import tv.accedo.one.core.model.ProfileComponent

/**
 * Bootstrap step that loads the user profile through userRepository.getProfile.
 */
private class FetchProfileCoroutine(model: BootstrapViewModel) : Coroutine<ApiResult<ProfileComponent>>(model) {
    override suspend fun BootstrapViewModel.suspendInvoke() = userRepository.getProfile()
}
