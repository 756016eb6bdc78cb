/*
 * Drives a second-screen (device code) login: it fetches a code entry, shows it, then polls the
 * repository until another device finishes or aborts the login, and reports each step through
 * `state`. Construction starts the first fetch; a successful fetch stores the config and starts a
 * polling coroutine held in `pollingJob`. If the code expires or the login is canceled, polling
 * stops and the fetch runs again, spending one of a limited number of retries. A completed login
 * syncs user contents before reporting success; any failure stops polling and reports an error.
 */
package tv.accedo.one.app.authentication.pages.secondscreenlogin

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import javax.inject.Provider
import app.logging.Logger
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.user2.UserDataStore
import app.user3.AuthRepository
import tv.accedo.one.core.model.secondscreenlogin.CodeEntry
import tv.accedo.one.core.model.secondscreenlogin.SecondScreenConfig
import tv.accedo.one.core.model.secondscreenlogin.SecondScreenStatusResponse.SecondScreenAuthStatus
import kotlin.math.max

@HiltViewModel
class SecondScreenLoginViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val userDataStore: UserDataStore,
    private val networkTimeProvider: Provider<Long>
) : ViewModel() {

    /**
     * States that the UI observes; `state` starts in LoadingState before the first fetch
     * completes.
     */
    sealed class LoginUiState {

        object LoadingState : LoginUiState()

        object LoginSucceededState : LoginUiState()

        object ExpiredState : LoginUiState()

        data class EntryCodeArrived(
            val data: SecondScreenConfig
        ) : LoginUiState()

        /**
         * The failure may be null because it has a default, so consumers must handle an error
         * without details.
         */
        data class Error(val error: ApiResult.Failure<*>? = null) : LoginUiState()
    }

    private val mutableState = MutableLiveData<LoginUiState>(LoginUiState.LoadingState)
    val state: LiveData<LoginUiState> = mutableState

    /**
     * Set only after a successful fetch; polling reads it and does nothing while it is null.
     */
    private var secondScreenConfig: SecondScreenConfig? = null
    private var pollingJob: Job? = null

    /**
     * Counts config fetches, not status polls; each call to startSecondScreenFlow that fetches
     * uses one, so 5 fetches run and the sixth call shows ExpiredState.
     */
    private var retriesLeft = 5

    init {
        startSecondScreenFlow()
    }

    fun isUserDataAvailable(): Boolean = userDataStore.getUserData().isAvailable()

    private fun isCodeValid(entry: CodeEntry): Boolean {
        // A code whose expiry equals the provider's time counts as expired, because the comparison
        // is strict.
        val now = networkTimeProvider.get()
        return entry.expiresAtTimestamp > now
    }

    fun resetAndRestartFlow() {
        // Lets the user start over after ExpiredState or Error by restoring the full retry budget.
        retriesLeft = 5
        startSecondScreenFlow()
    }

    private fun startSecondScreenFlow() = viewModelScope.launch {
        // Restarts from polling land here, so repeated expiries or cancellations end in
        // ExpiredState instead of looping forever.
        if (retriesLeft <= 0) {
            Logger.info("No more auto-retry attempt. Set status to expired code.")
            mutableState.value = LoginUiState.ExpiredState
            return@launch
        }
        retriesLeft--

        // 1. Get code entry.
        mutableState.value = LoginUiState.LoadingState
        // The network call runs on the IO dispatcher, and the result comes back to the main
        // thread, where LiveData values are set.
        val result = withContext(Dispatchers.IO) {
            authRepository.fetchSecondScreenConfig()
        }
        when (result) {
            is ApiResult.Success -> {
                // 1.1 Got entry code. User may login through another screen.
                secondScreenConfig = result.data
                mutableState.value = LoginUiState.EntryCodeArrived(result.data)
                // 1.2 Start waiting for user login on second screen.
                startSecondScreenPolling()
            }

            is ApiResult.Failure -> {
                // 1.3 Failed to get code entry. Show error state to user.
                mutableState.value = LoginUiState.Error(result)
            }
        }
    }

    fun startSecondScreenPolling() {
        // Returns silently if no config has been fetched yet, so a call before the first success
        // is harmless.
        val config = secondScreenConfig ?: return
        val entry = config.codeEntry
        val validation = config.validation
        Logger.info(
            "Start second screen polling, " +
                "configured to every ${validation.pollingIntervalSeconds}s, " +
                "code = ${entry.code}, expire at = ${entry.expiresAt}."
        )

        // Cancelling first keeps a single polling loop alive when this public method is called
        // again.
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            // The loop ends through cancellation or one of the return@launch exits below.
            while (isActive) {
                // 2.1 Make sure current code is still valid.
                if (!isCodeValid(entry)) {
                    Logger.info("Expired code: ${entry.code}. Get a new code.")

                    // This cancels the current job, but startSecondScreenFlow launches a new
                    // coroutine in viewModelScope, so the restart is not cancelled with it.
                    stopSecondScreenPolling()
                    startSecondScreenFlow()
                    return@launch
                }

                Logger.info("Code ${entry.code} is still valid. Checking flow status.")
                val pollResult = withContext(Dispatchers.IO) {
                    authRepository.getSecondScreenStatus(
                        validation = validation,
                        code = entry.code
                    )
                }

                // Any failed poll ends polling for good; only resetAndRestartFlow or a new call
                // starts it again.
                when (pollResult) {
                    is ApiResult.Failure -> {
                        Logger.error("Unexpected error when getting second screen result.")

                        stopSecondScreenPolling()
                        mutableState.value = LoginUiState.Error(pollResult)
                        return@launch
                    }

                    is ApiResult.Success -> {
                        when (pollResult.data.status) {
                            // Pending falls through to the delay below and then polls again.
                            SecondScreenAuthStatus.PENDING_SECOND_SCREEN_ACTION -> {
                                Logger.info("Pending second screen authentication. Wait and let's check it again.")
                            }

                            // A cancellation on the other device fetches a fresh code and spends a
                            // retry, the same as an expiry.
                            SecondScreenAuthStatus.CANCELED -> {
                                Logger.info("Canceled second screen authentication.")

                                stopSecondScreenPolling()
                                startSecondScreenFlow()
                                return@launch
                            }

                            SecondScreenAuthStatus.FLOW_COMPLETED -> {
                                Logger.info("Second screen flow completed. Synchronize user contents: profile, watchlist, purchases, etc...")

                                // 2.2 Now, let's get user content related to this user.
                                mutableState.value = LoginUiState.LoadingState

                                // Synchronize user contents.
                                val result = authRepository.syncUserContents()
                                // Polling stops in both outcomes, so the sync result decides the
                                // final state.
                                when (result) {
                                    is ApiResult.Failure -> {
                                        Logger.error("Failure when synchronize user contents during second screen login.")

                                        stopSecondScreenPolling()
                                        mutableState.value = LoginUiState.Error(result)
                                    }

                                    is ApiResult.Success -> {
                                        // User content fetched.
                                        Logger.info("Second screen login successfully finished.")

                                        stopSecondScreenPolling()
                                        mutableState.value = LoginUiState.LoginSucceededState
                                    }
                                }
                                return@launch
                            }

                            // The server can report expiry before the local time check does; both
                            // cases take the same restart path.
                            SecondScreenAuthStatus.EXPIRED -> {
                                Logger.error("Entry code expired.")

                                stopSecondScreenPolling()
                                startSecondScreenFlow()
                                return@launch
                            }

                            else -> {
                                // Keep polling.
                            }
                        }

                        // The interval has a floor of 3 seconds: a configured 1 gives 3000 ms, and
                        // 10 gives 10000 ms.
                        val delayInMillis = max(validation.pollingIntervalSeconds, 3) * 1000L
                        delay(delayInMillis)
                    }
                }
            }
        }
    }

    fun stopSecondScreenPolling() {
        // Clearing the reference lets a later startSecondScreenPolling start a new job without a
        // stale one.
        pollingJob?.cancel()
        pollingJob = null
    }

    companion object
}
