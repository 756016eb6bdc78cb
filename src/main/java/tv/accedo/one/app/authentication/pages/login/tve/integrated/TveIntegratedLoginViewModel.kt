/*
 * Drives the integrated TVE login. fetchRedirect asks the repository for auth with a provider id
 * and maps the answer to a LoginState published through the state LiveData. mutableState, fetchJob
 * and authTveRepository are internal so a subclass can start its own fetches and write the same
 * state, and every fetch replaces fetchJob and cancels the previous one.
 */
package tv.accedo.one.app.authentication.pages.login.tve.integrated

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ApiResult
import app.user2.UserDataStore
import app.user3.TveAuthRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.accedo.one.core.model.tve.MetaRedirect
import tv.accedo.one.core.model.tve.MetaSuccess

@HiltViewModel
open class TveIntegratedLoginViewModel @Inject constructor(
    internal val authTveRepository: TveAuthRepository,
    private val userDataStore: UserDataStore
) : ViewModel() {

    /**
     * Error carries the ApiResult failure when there is one. It is null otherwise, for example for
     * a success with an unexpected _meta.
     */
    sealed class LoginState {
        object IdleState : LoginState()
        data class RedirectReady(val redirect: MetaRedirect.Redirect): LoginState()
        data class Error(val error: ApiResult.Failure<*>? = null) : LoginState()
        object SuccessState : LoginState()
    }

    val isLoggedIn: Boolean
        get() = userDataStore.getUserData().isLoggedIn()

    internal val mutableState = MutableLiveData<LoginState>(LoginState.IdleState)
    val state = mutableState as LiveData<LoginState>

    internal var fetchJob: Job? = null
    /**
     * This is set before the fetch starts and kept even when the fetch fails, so a later call with
     * the same id fetches again after an Error.
     */
    var providerId: String? = null
        private set

    fun fetchRedirect(providerId: String) {
        // Skip refetching when a redirect for the same provider is already available
        if (this.providerId == providerId && state.value is LoginState.RedirectReady) return
        this.providerId = providerId
        fetchJob?.cancel()
        fetchJob = viewModelScope.launch {
            // Resetting to IdleState first means the skip check above cannot match while this
            // fetch is in flight, so a repeated call restarts it.
            mutableState.value = LoginState.IdleState
            withContext(Dispatchers.IO) {
                authTveRepository.fetchAuth(providerId)
            }.let {
                mutableState.value = if (it is ApiResult.Success) {
                    when (val meta = it.data._meta) {
                        is MetaRedirect -> LoginState.RedirectReady(meta.redirect)
                        is MetaSuccess -> LoginState.SuccessState
                        else -> LoginState.Error()
                    }
                } else {
                    LoginState.Error(it as? ApiResult.Failure<*>)
                }
            }
        }
    }
}
