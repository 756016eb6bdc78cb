package tv.accedo.one.app.authentication.pages.deleteuser

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ApiResult
import app.user2.UserDataStore
import app.user3.AuthRepository
import app.user3.UserRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Deletes the signed-in account (DELETE user/profile) and then clears the stored user.
 */
@HiltViewModel
class DeleteUserAccountViewModel @Inject constructor(
    private val userRepository: UserRepository,
    private val authRepository: AuthRepository,
    private val userDataStore: UserDataStore,
) : ViewModel() {

    enum class State { IDLE, LOADING, PRECONDITIONS_FAILED, ERROR, FINISHED }

    private val mutableState = MutableLiveData(State.IDLE)
    val state: LiveData<State> = mutableState

    fun deleteAccount() {
        viewModelScope.launch {
            // A running subscription has to be cancelled first (the dialog says so).
            if (userDataStore.getUserData().hasSubscriptions) {
                mutableState.value = State.PRECONDITIONS_FAILED
                return@launch
            }
            mutableState.value = State.LOADING
            mutableState.value = when (userRepository.deleteUser()) {
                is ApiResult.Success -> {
                    // The session went with the account: nothing left to tell the server.
                    authRepository.logout(notifyServer = false)
                    State.FINISHED
                }
                is ApiResult.Failure -> State.ERROR
            }
        }
    }
}
