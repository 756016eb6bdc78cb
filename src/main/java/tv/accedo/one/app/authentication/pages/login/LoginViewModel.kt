/*
 * Turns dispatched login actions into UI state for the login screen. Each action is posted to a
 * LiveData, and uiState switch-maps it to a coroutine on the IO dispatcher that emits Loading and
 * then a result. Init loads the authentication UI. RequestLogin sends the form values to login
 * and, when the response metadata type is "success", refreshes the user before emitting.
 * buildLoginRequest reads the same latest action to rebuild the submitted form values.
 */
package tv.accedo.one.app.authentication.pages.login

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
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.JsonPrimitive
import tv.accedo.one.core.model.components.AuthenticationComponent

@HiltViewModel
class LoginViewModel @Inject constructor(
    private val authRepository: AuthRepository,
    private val authUiRepository: AuthUiRepository,
    private val userDataStore: UserDataStore
) : ViewModel() {

    /**
     * Holds only the latest action, so once a later action such as Init is dispatched,
     * buildLoginRequest no longer sees any login values.
     */
    private val actions = MutableLiveData<LoginAction>()

    init {
        // Dispatching Init at construction makes the first state an observer gets come from
        // loading the authentication UI.
        dispatch(LoginAction.Init)
    }

    /**
     * Builds the "login" dictionary from the values of the last login request,
     * leaving out any field whose key contains "password"
     */
    internal fun buildLoginRequest(): RootDictionary {
        val formValues: MutableMap<String, Any?> = mutableMapOf()

        (actions.value as? LoginAction.RequestLogin)?.loginValues?.let {
            for ((key, value) in it.entries) {
                if(!key.contains("password", ignoreCase = true)) {
                    // Keys are matched ignoring case, so {"email": "a@b", "Password": "x"} yields
                    // {"email": "a@b"} and stores the primitive's string content.
                    formValues[key] = value.content
                }
            }
        }

        return BindingContexts.createDictionary("login", formValues)
    }

    /**
     * Whether remember-me is enabled in the stored user data
     */
    fun isRememberMeEnabled(): Boolean = userDataStore.getUserData().preferencesPrompt

    /**
     * postValue can be called from any thread, but if several actions are posted before the main
     * thread applies them, only the last is delivered.
     */
    fun dispatch(action: LoginAction) = actions.postValue(action)

    /**
     * Being a getter, each read builds a new switchMap LiveData, so observers need to keep the
     * instance they observe.
     */
    val uiState get(): LiveData<Result> = actions.switchMap {
            liveData(viewModelScope.coroutineContext + Dispatchers.IO) {

            // Every action emits Loading first, before any network call.
            emit(Result.Loading)

            when (it) {
                is LoginAction.Init -> {
                    when (val response = authUiRepository.loadAuthUi()) {
                        is ApiResult.Success -> {
                            emit(Result.Success(response.data))
                        }
                        is ApiResult.Failure -> {
                            emit(Result.Failure(response))
                        }
                    }
                }
                is LoginAction.RequestLogin -> {
                    when (val response = authRepository.login(loginValues = it.loginValues)) {
                        is ApiResult.Success -> {
                            // A "success" login refreshes the user before the login response is emitted
                            if (response.data.metadata.type == "success") {
                                // If the refresh fails, its failure is emitted in place of the
                                // successful login response.
                                when (val refreshResponse = authRepository.refreshUser()) {
                                    is ApiResult.Success -> {
                                        emit(Result.Success(response.data))
                                    }
                                    is ApiResult.Failure -> {
                                        emit(Result.Failure(refreshResponse))
                                    }
                                }
                            } else {
                                // Any other metadata type is emitted directly with no user
                                // refresh.
                                emit(Result.Success(response.data))
                            }
                        }
                        is ApiResult.Failure -> {
                            emit(Result.Failure(response))
                        }
                    }
                }
            }
        }
    }

    sealed class LoginAction {
        object Init : LoginAction()
        /**
         * The raw form values go to login unchanged, password fields included.
         */
        data class RequestLogin(val loginValues: Map<String, JsonPrimitive>) : LoginAction()
    }
}
