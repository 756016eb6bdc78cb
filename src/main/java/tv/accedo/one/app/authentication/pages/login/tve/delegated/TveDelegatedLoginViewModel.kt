/*
 * Runs a TV-provider second-screen login by having one coroutine call the TVE authentication
 * repository over and over. Each call sends back the authorization code from the previous
 * second-screen response. Each response is mapped to a LoginState and published through state for
 * the UI to observe. Polling ends on a success response, on a failure before any code was issued,
 * on the overall timeout, or when stopSecondScreenPolling cancels the job. The account config it
 * depends on is read once, at construction.
 */
package tv.accedo.one.app.authentication.pages.login.tve.delegated

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ApiResult
import app.user3.ConfigRepository
import app.user3.TveAuthRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import tv.accedo.one.core.model.config.Account
import tv.accedo.one.core.model.tve.MetaSecondScreen
import tv.accedo.one.core.model.tve.MetaSuccess
import app.user2.UserDataStore
import kotlin.math.max

@HiltViewModel
class TveDelegatedLoginViewModel @Inject constructor(
    configRepository: ConfigRepository,
    private val authTveRepository: TveAuthRepository,
    private val userDataStore: UserDataStore
) : ViewModel() {

    private var pollingJob: Job? = null

    /**
     * Picks the first enabled account keyed "tve" from config; when none matches, every polling
     * attempt ends at once in Error.
     */
    private val account: Account? = configRepository.getS3Config().features.accounts.firstOrNull { it.enabled && it.key == "tve" }

    private val mutableState = MutableLiveData<LoginState>(LoginState.LoadingState)
    val state: LiveData<LoginState> = mutableState

    fun isAuthenticated() = userDataStore.getUserData().isAuthenticated()

    fun startSecondScreenPolling() {
        // Cancels any earlier loop so that at most one polling job writes state.
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            val account = account ?: run {
                mutableState.value = LoginState.Error()
                return@launch
            }
            if (account.enabled.not()) {
                mutableState.value = LoginState.Error()
                return@launch
            }

            mutableState.value = LoginState.LoadingState
            var doPolling = true
            // Stays null until the first second-screen response, and is then sent back on every
            // later call.
            var authorizationCode: String? = null
            try {
                // Polls until login succeeds or fails, giving up after ten minutes.
                withTimeout(60 * 10_000L) {
                    while (isActive && doPolling) {
                        // The network call runs on the IO dispatcher, while the state writes that
                        // follow it stay on viewModelScope's main dispatcher, as LiveData.value
                        // requires.
                        when (val result = withContext(Dispatchers.IO) { authTveRepository.authenticate(authorizationCode = authorizationCode) }) {
                            is ApiResult.Success -> {
                                when (val meta = result.data._meta) {
                                    is MetaSecondScreen -> {
                                        authorizationCode = meta.secondScreen.authorizationCode
                                        mutableState.value = LoginState.SecondScreenLogin(meta.secondScreen)
                                    }

                                    is MetaSuccess -> {
                                        doPolling = false
                                        mutableState.value = LoginState.IdleState
                                    }

                                    else -> null
                                }
                            }

                            is ApiResult.Failure -> if (authorizationCode == null) {
                                // A failure stops polling only before a code has been issued; once
                                // the user has a code, failures are ignored and polling goes on.
                                doPolling = false
                                mutableState.value = LoginState.Error(result)
                            }
                        }
                        // Waits at least 15 seconds between calls: pollingSeconds 5 gives 15000
                        // ms, and 30 gives 30000 ms.
                        if (doPolling) delay(max(account.properties.pollingSeconds, 15) * 1000L)
                    }
                }
            } catch (e: TimeoutCancellationException) {
                // Only the timeout is caught here; cancellation from stopSecondScreenPolling
                // leaves the last state unchanged.
                mutableState.value = LoginState.Error()
            }
        }
    }

    fun stopSecondScreenPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    /**
     * States the UI renders; Error carries the failure only when a repository failure caused it.
     */
    sealed class LoginState {
        data class Error(val error: ApiResult.Failure<*>? = null) : LoginState()
        object LoadingState : LoginState()
        data class SecondScreenLogin(val secondScreen: MetaSecondScreen.SecondScreen) : LoginState()
        object IdleState : LoginState()
    }

    companion object
}
