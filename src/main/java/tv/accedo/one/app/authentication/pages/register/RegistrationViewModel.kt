/*
 * Runs the registration screen as a small action machine. Each action passed to dispatch replaces
 * a LiveData value. uiState maps that value to a coroutine that emits Loading and then one Result.
 * Idle fetches the authentication UI component. RequestRegister registers, refreshes the user and
 * then reports the register data. The same latest action also feeds the binding dictionary with
 * the submitted values.
 */
package tv.accedo.one.app.authentication.pages.register

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.api.ApiResult
import app.binding.BindingContexts
import app.binding.RootDictionary
import app.result.Result
import app.user2.UserDataStore
import app.user3.AuthRepository
import app.user3.AuthUiRepository
import app.util.createUtcFormat
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.JsonPrimitive
import java.util.Calendar

@HiltViewModel
class RegistrationViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val authUiRepository: AuthUiRepository,
    private val userDataStore: UserDataStore,
) : ViewModel() {
  sealed class RegistrationAction {
    object Idle : RegistrationAction()

    data class RequestRegister(val registerValues: Map<String, JsonPrimitive>) :
        RegistrationAction()
  }

  private val actionState = MutableLiveData<RegistrationAction>()

  fun registrationDictionary(): RootDictionary {
    // The current time, formatted by createUtcFormat, is always present, although a submitted key
    // named "date" overwrites it.
    val variables = mutableMapOf("date" to createUtcFormat().format(Calendar.getInstance().time))
    actionState.value?.let {
      if (it is RegistrationAction.RequestRegister) {
        it.registerValues.forEach { (key, value) ->
          if (!key.contains("password", true)) {
            variables[key] = value.content
          }
        }
      }
    }
    return BindingContexts.createDictionary("registration", variables)
  }

  fun isLoggedIn() = userDataStore.getUserData().isLoggedIn

  init {
    // Starting at Idle means the first observer of uiState immediately triggers the component
    // fetch.
    dispatch(RegistrationAction.Idle)
  }

  fun dispatch(action: RegistrationAction) {
    actionState.value = action
  }

  fun uiState(): LiveData<Result?> {
    // switchMap drops the previous action's source, so only the latest action's result is
    // delivered. Each call to uiState builds a separate chain.
    return actionState.switchMap { action ->
      liveData(viewModelScope.coroutineContext + Dispatchers.IO) {
        emit(Result.Loading)
        val result: Result =
            when (action) {
              RegistrationAction.Idle ->
                  when (val component = authUiRepository.fetchAuthenticationComponent()) {
                    is ApiResult.Failure -> Result.Failure(component)
                    is ApiResult.Success -> Result.Success(component.data)
                  }
              is RegistrationAction.RequestRegister -> {
                when (val res = authRepository.register(action.registerValues)) {
                  is ApiResult.Failure -> Result.Failure(res)
                  is ApiResult.Success -> {
                    // After a successful register, a failed user refresh makes the whole result a
                    // Failure. On success the result holds the register data, not the refreshed
                    // user.
                    when (val user = authRepository.refreshUser(true)) {
                      is ApiResult.Failure -> Result.Failure(user)
                      is ApiResult.Success -> Result.Success(res.data)
                    }
                  }
                }
              }
            }
        emit(result)
      }
    }
  }
}
