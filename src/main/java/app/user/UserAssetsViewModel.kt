/*
 * Loads the screen page for a user asset list and exposes the outcome through two LiveData
 * streams: page for successes and errors for failures. getPage runs on the IO dispatcher inside
 * viewModelScope, so it posts values instead of setting them, and the work is cancelled when the
 * ViewModel is cleared. It checks connectivity first. It then looks up a page id in the config's
 * pages map and fetches that page remotely, or parses a bundled raw resource when no id is
 * configured. Each call launches an independent job, so overlapping calls may post their results
 * in any order.
 */
package app.user

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.api.ApiResult
import app.page.parser.PageParser
import app.user3.ConfigRepository
import app.user3.DynamicUiRepository
import app.util.isNetworkConnected
import app.util.readRawResourceText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.accedo.one.app.R
import tv.accedo.one.app.user.UserAssetsType
import tv.accedo.one.core.model.components.complex.PageResponse
import tv.accedo.one.core.network.NetworkErrorCodes
import ui.style.getApplication2

@HiltViewModel
class UserAssetsViewModel @Inject constructor(
    private val app: Application,
    private val configRepository: ConfigRepository,
    private val dynamicUiRepository: DynamicUiRepository,
    private val oneParser: PageParser
) : AndroidViewModel(app) {

    /**
     * Nullable because a non-Success result that is not a Failure is posted as null.
     */
    private var mutableErrors = MutableLiveData<ApiResult.Failure<*>?>()
    val errors: LiveData<ApiResult.Failure<*>?> = mutableErrors

    private var mutablePage = MutableLiveData<ApiResult.Success<PageResponse>>()
    val page: LiveData<ApiResult.Success<PageResponse>> = mutablePage

    /**
     * Returns the launched Job so callers can join or cancel it.
     */
    fun getPage(type: UserAssetsType): Job {
        return viewModelScope.launch(Dispatchers.IO) {
            // When there is no connection, only NO_CONNECTION is posted, and neither the remote
            // fetch nor the bundled fallback runs.
            if (!getApplication2().isNetworkConnected()) {
                mutableErrors.postValue(ApiResult.Failure<Any>(NetworkErrorCodes.NO_CONNECTION))
                return@launch
            }
            // For example, FAVORITES reads pages["FAVORITES"]. A missing key gives null, which
            // selects the bundled fallback below.
            val targetPage: String? = when (type) {
                UserAssetsType.FAVORITES -> configRepository.getConfig().pages["FAVORITES"]
                UserAssetsType.WATCH_HISTORY -> configRepository.getConfig().pages["WATCH_HISTORY"]
            }

            if (targetPage != null) {
                val result = dynamicUiRepository.fetchPage(targetPage)
                if (result is ApiResult.Success) {
                    mutablePage.postValue(result)
                } else {
                    // The safe cast turns any result that is neither Success nor Failure into
                    // null, so observers of errors must handle null.
                    mutableErrors.postValue(result as? ApiResult.Failure<*>)
                }
            } else {
                // No page configured: fall back to the bundled raw page response
                try {
                    val rawId = when (type) {
                        UserAssetsType.FAVORITES -> R.raw.favorites_page
                        UserAssetsType.WATCH_HISTORY -> R.raw.watch_history_page
                    }
                    val parsed = oneParser.parsePageResponse(app.readRawResourceText(rawId))
                    mutablePage.postValue(ApiResult.Success(parsed))
                } catch (t: Exception) {
                    // Any Exception from reading the resource or parsing it becomes a Failure with
                    // NO_CODE that carries the exception.
                    mutableErrors.postValue(ApiResult.Failure<Any>(NetworkErrorCodes.NO_CODE, t))
                }
            }
        }
    }

}
