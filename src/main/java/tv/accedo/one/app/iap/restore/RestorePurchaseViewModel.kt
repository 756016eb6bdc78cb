/*
 * Restores store purchases in one run of load(). It reads the purchases from the IAP plugin and
 * stops with its own state when that fails or finds none. Otherwise it sends them to the backend
 * and, on success, reloads the profile before reporting SUCCESS.
 */
package tv.accedo.one.app.iap.restore

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.ApiResult
import app.logging.Logger
import app.user3.BillingRepository
import app.user3.UserRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.launch
import tv.accedo.one.core.plugins.interfaces.IapPlugin

/**
 * Sends the store's purchases to the backend to restore them, then refreshes the profile so the
 * restored entitlements show.
 */
@HiltViewModel
class RestorePurchaseViewModel @Inject constructor(
    private val billingRepository: BillingRepository,
    private val userRepository: UserRepository,
    private val iapPlugin: Provider<IapPlugin>,
) : ViewModel() {

    enum class State { LOADING, SUCCESS, PURCHASE_FETCHING_ERROR, NO_PURCHASES_FOUND_ERROR, API_ERROR }

    private val _state = MutableLiveData<State>()
    val state: LiveData<State> get() = _state

    fun load() {
        _state.value = State.LOADING
        viewModelScope.launch {
            // Any exception, including the one thrown for a missing plugin, becomes
            // PURCHASE_FETCHING_ERROR.
            val purchases = try {
                iapPlugin.get()?.getPurchases() ?: throw IapPlugin.IapException(
                    IapPlugin.IapException.Reason.USER_REPOSITORY_IAP_PLUGIN_UNAVAILABLE, "IAP plugin unavailable."
                )
            } catch (e: Exception) {
                Logger.error(e, "Failed to get purchases from the store.")
                _state.value = State.PURCHASE_FETCHING_ERROR
                return@launch
            }
            // An empty list never reaches the backend.
            if (purchases.isEmpty()) {
                _state.value = State.NO_PURCHASES_FOUND_ERROR
                return@launch
            }
            when (billingRepository.restorePurchases(purchases)) {
                is ApiResult.Failure -> _state.value = State.API_ERROR
                is ApiResult.Success -> {
                    // SUCCESS is set only after getProfile returns, whatever that call's result,
                    // so observers see it after the profile request has finished.
                    userRepository.getProfile()
                    _state.value = State.SUCCESS
                }
            }
        }
    }
}
