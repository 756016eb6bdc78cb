/*
 * Checks whether the user has finished TVE authentication, either once through the inherited state
 * LiveData or by polling into its own pollingState flow. Both paths call fetchAuth with no
 * provider on the IO dispatcher and count a login as done only for a success whose _meta is
 * MetaSuccess. Both replace the inherited fetchJob, so starting either one cancels any fetch or
 * poll still running, including a redirect fetch.
 */
package tv.accedo.one.app.authentication.pages.login.tve.integrated

import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import app.user2.UserDataStore
import app.user3.ConfigRepository
import app.user3.TveAuthRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import app.api.ApiResult
import tv.accedo.one.core.model.tve.MetaSuccess
import kotlin.math.max

@HiltViewModel
class TveIntegratedLoginTabsViewModel @Inject constructor(
    authTveRepository: TveAuthRepository,
    configRepository: ConfigRepository,
    userDataStore: UserDataStore
) : TveIntegratedLoginViewModel(authTveRepository, userDataStore) {

    /**
     * A success whose _meta is anything other than MetaSuccess also ends in Error, with a null
     * failure, because the safe cast keeps only ApiResult.Failure.
     */
    fun checkAuthentication() {
        fetchJob?.cancel()
        fetchJob = viewModelScope.launch {
            withContext(Dispatchers.IO) {
                authTveRepository.fetchAuth()
            }.let {
                if (it is ApiResult.Success && it.data._meta is MetaSuccess) {
                    mutableState.value = LoginState.SuccessState
                } else {
                    mutableState.value = LoginState.Error(it as? ApiResult.Failure<*>)
                }
            }
        }
    }

    /**
     * This is read once when the view model is built. It is null when no enabled account has the
     * key "tve", and then startPolling fails at once.
     */
    private val tveAccount = configRepository.getS3Config().features.accounts.firstOrNull {
        it.enabled && it.key == "tve"
    }

    private val mutablePollingState = MutableStateFlow<LoginState>(LoginState.IdleState)
    val pollingState: StateFlow<LoginState> = mutablePollingState

    fun startPolling() {
        fetchJob?.cancel()
        fetchJob = viewModelScope.launch {
            if (tveAccount == null || !tveAccount.enabled) {
                mutablePollingState.value = LoginState.Error()
                return@launch
            }
            // After 10 minutes polling stops with no new state, so pollingState keeps its last value.
            withTimeoutOrNull(10 * 60 * 1000L) { // 10 minutes
                while (isActive) {
                    withContext(Dispatchers.IO) {
                        authTveRepository.fetchAuth()
                    }.let {
                        // A success with any other _meta matches neither branch, so the loop waits
                        // and asks again. Only MetaSuccess or a Failure ends polling early.
                        if (it is ApiResult.Success && it.data._meta is MetaSuccess) {
                            mutablePollingState.value = LoginState.SuccessState
                            return@withTimeoutOrNull
                        } else if (it is ApiResult.Failure) {
                            mutablePollingState.value = LoginState.Error(it)
                            return@withTimeoutOrNull
                        }
                    }
                    // The wait is never shorter than 15 seconds: a pollingSeconds of 5 gives 15000
                    // ms, and 30 gives 30000 ms.
                    delay(1000L * max(tveAccount.properties.pollingSeconds, 15))
                }
            }
        }
    }
    companion object
}
