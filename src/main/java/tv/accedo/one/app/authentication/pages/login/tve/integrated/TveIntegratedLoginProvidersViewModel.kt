/*
 * Holds the state of the TV-provider sign-in screen. loadProviders first checks the stored user
 * and reports LoggedIn without fetching. Otherwise it sets Loading, fetches the providers on the
 * IO dispatcher, and posts Loaded with the list or Error with the failure. Mode is separate
 * LiveData that toggleMode flips, and the loading code here does not read it.
 */
package tv.accedo.one.app.authentication.pages.login.tve.integrated

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ApiResult
import app.user2.UserDataStore
import app.user3.TveAuthRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.accedo.one.core.model.tve.Mvpd

/**
 * The TV providers to sign in with (auth/tve/mvpds): the promoted ones first, or all with a filter.
 */
@HiltViewModel
class TveIntegratedLoginProvidersViewModel @Inject constructor(
    private val authTveRepository: TveAuthRepository,
    private val userDataStore: UserDataStore,
) : ViewModel() {

    enum class Mode { PROMOTED, ALL }

    sealed class State {
        object Loading : State()
        object LoggedIn : State()
        data class Loaded(val providers: List<Mvpd>) : State()
        data class Error(val error: ApiResult.Failure<*>) : State()
    }

    private val mutableMode = MutableLiveData(Mode.PROMOTED)
    val mode: LiveData<Mode> = mutableMode

    /**
     * It starts as Loading, so observers see Loading before the first loadProviders call.
     */
    private val mutableState = MutableLiveData<State>(State.Loading)
    val state: LiveData<State> = mutableState

    /** Switches away from [current]. */
    fun toggleMode(current: Mode) {
        // Flips the value passed in, not the stored mode, so a stale current value sets the same
        // mode again.
        mutableMode.value = if (current == Mode.PROMOTED) Mode.ALL else Mode.PROMOTED
    }

    /** A user who came back signed in (from the provider's page) ends the flow instead. */
    fun loadProviders() {
        viewModelScope.launch {
            if (userDataStore.isLoggedIn()) {
                mutableState.value = State.LoggedIn
                return@launch
            }
            mutableState.value = State.Loading
            // The fetch runs off the main thread, and the assignment resumes in viewModelScope on
            // the main dispatcher.
            mutableState.value = when (val result = withContext(Dispatchers.IO) { authTveRepository.fetchMvpds() }) {
                is ApiResult.Success -> State.Loaded(result.data.data)
                is ApiResult.Failure -> State.Error(result)
            }
        }
    }

    /**
     * Reads the stored user's preferencesPrompt flag at the time of the call.
     */
    fun shouldShowPersonalisation(): Boolean = userDataStore.getUserData().preferencesPrompt
}
