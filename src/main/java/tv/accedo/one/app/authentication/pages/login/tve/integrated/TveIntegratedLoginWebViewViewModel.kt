/*
 * Completes an integrated TV-provider login inside a web view by watching each loaded URL. Only
 * when the inherited state is RedirectReady and a provider id is set does a URL carrying the
 * success marker start background authorization with the redirect's authorization code. The shared
 * state then moves to Idle, and after that to Success or Error. The inherited fetch job holds the
 * running authorization.
 */
package tv.accedo.one.app.authentication.pages.login.tve.integrated

import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import app.api.ApiResult
import app.user2.UserDataStore
import app.user3.TveAuthRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.accedo.one.core.model.tve.MetaSuccess

@HiltViewModel
class TveIntegratedLoginWebViewViewModel @Inject constructor(
    authTveRepository: TveAuthRepository,
    userDataStore: UserDataStore
) : TveIntegratedLoginViewModel(authTveRepository, userDataStore) {

  /**
   * called when the webclient loaded the url
   *
   * checks for URL success state
   *
   * @param url the loaded URL
   */
  fun onUrlLoaded(url: String) {
    // Any state other than RedirectReady ends the call at once, so page loads before the redirect
    // is ready, or after a result is set, are ignored.
    val currentState = mutableState.value.let {
      if (it is LoginState.RedirectReady)
        it
      else return
    }

    val providerId = providerId ?: return

    // Other URLs leave the state untouched.
    if (url.contains("one_status=success")) {
      // Cancelling first keeps only one authorization running if the success page loads twice.
      fetchJob?.cancel()
      fetchJob = viewModelScope.launch {
        // Leaving RedirectReady here makes later page loads return early at the state check.
        mutableState.value = LoginState.IdleState
        val response = withContext(Dispatchers.IO) {
          authTveRepository.authorizeResource(
              providerId,
              currentState.redirect.authorizationCode)
        }
        // A successful call whose meta is not MetaSuccess still ends in Error, with a null failure
        // from the cast below.
        if (response is ApiResult.Success && response.data._meta is MetaSuccess) {
          mutableState.value = LoginState.SuccessState
        } else {
          mutableState.value = LoginState.Error(response as? ApiResult.Failure<*>)
        }
      }
    }
  }
}
