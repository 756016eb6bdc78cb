package app.user3

import app.api.ApiResult
import app.api.NetworkResponseHandler
import app.api.PageApi
import app.util.deviceCategory
import android.app.Application
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.delay
import tv.accedo.one.core.model.components.complex.PageResponse

/**
 * Pages of the dynamic UI for this device's form factor.
 */
class DynamicUiRepository(
    private val application: Application,
    private val pageService: PageApi,
    private val responseHandler: NetworkResponseHandler,
) {
    suspend fun fetchPage(pageId: String): ApiResult<PageResponse> = getPage(pageId, 1)

    /**
     * Up to [retries] attempts, 1 s apart, repeated only on a timeout or an unknown host.
     */
    suspend fun getPage(pageId: String, retries: Int): ApiResult<PageResponse> {
        var attempt = 1
        while (true) {
            try {
                return responseHandler.success(pageService.getPage(pageId, application.deviceCategory))
            } catch (e: Exception) {
                if (attempt >= retries || (e !is SocketTimeoutException && e !is UnknownHostException)) {
                    return responseHandler.handleException(e)
                }
                attempt++
                delay(1000L)
            }
        }
    }
}
