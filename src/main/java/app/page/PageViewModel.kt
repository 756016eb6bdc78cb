/*
 * Loads a page layout, plus an optional content item and collection entry, and exposes the
 * combined result as LiveData driven by the current navigation arguments. updateArgs pushes new
 * PageFragmentArgs into args. switchMap then starts a fresh IO-dispatcher block that checks
 * connectivity, makes the fetches and emits one ApiResult. An item error takes precedence over a
 * page error.
 */
package app.page

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.lifecycle.liveData
import app.api.ApiResult
import app.logging.Logger
import app.user3.ContentRepository
import app.user3.DynamicUiRepository
import app.util.isNetworkConnected
import kotlinx.coroutines.Dispatchers
import tv.accedo.one.core.model.components.complex.PageResponse
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.network.NetworkErrorCodes

@HiltViewModel
class PageViewModel @Inject constructor(
    application: Application,
    private val dynamicUiRepository: DynamicUiRepository,
    private val contentRepository: ContentRepository
) : AndroidViewModel(application) {

    /**
     * Each new value here restarts the loading block, and switchMap stops observing the previous
     * one.
     */
    private val args = MutableLiveData<PageFragmentArgs>()

    val pageLiveData: LiveData<ApiResult<Triple<PageResponse, ContentItem?, ContentItem?>>> = args.switchMap { args ->
        liveData(Dispatchers.IO) {
            when {
                !application.isNetworkConnected() -> {
                    emit(ApiResult.Failure(NetworkErrorCodes.NO_CONNECTION))
                }
                else -> {
                    // The page is fetched before the item, and all requests run even when an
                    // earlier one has failed.
                    val pageResult = dynamicUiRepository.getPage(args.pageId, 3)
                    // Without an itemId no item request is made, so itemResult stays null and only
                    // pageResult decides the outcome. A missing itemType falls back to "item".
                    val itemResult: ApiResult<ContentItem?>? = args.itemId?.let { id ->
                        contentRepository.getItem(id, args.itemType ?: "item")
                    }
                    // A contentItem passed in the args wins over the fetched one, but only for the
                    // collection lookup. The Triple's second slot uses the fetched item alone.
                    val item: ContentItem? = args.contentItem ?: when (val r1 = itemResult) {
                        is ApiResult.Success -> r1.data
                        else -> null
                    }
                    // Only a type equal to "COLLECTION", ignoring case, triggers getCollection. A
                    // failed or empty collection leaves the third slot null.
                    val collection: List<ContentItem>? = when {
                        item != null && item.type?.let {
                            it.equals("COLLECTION", true)
                        } == true -> {
                            when (val r2 = contentRepository.getCollection(item.id)) {
                                is ApiResult.Success -> r2.data
                                else -> null
                            }
                        }
                        else -> null
                    }
                    // For example, an item Failure with a page Success still emits the item's
                    // error code, so the page data is dropped.
                    when (itemResult) {
                        is ApiResult.Failure -> {
                            emit(ApiResult.Failure(itemResult.errorCode))
                        }
                        else -> when (pageResult) {
                            is ApiResult.Failure -> {
                                emit(ApiResult.Failure(pageResult.errorCode))
                            }
                            is ApiResult.Success -> {
                                // The Triple holds the page, the fetched item (or null) and the
                                // collection's last element (or null).
                                emit(ApiResult.Success(
                                    Triple(
                                        pageResult.data,
                                        when (itemResult) {
                                            is ApiResult.Success -> itemResult.data
                                            else -> null
                                        },
                                        collection?.lastOrNull())
                                ))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A blank pageId is only logged, so pageLiveData keeps its previous result.
     */
    fun updateArgs(args: PageFragmentArgs, force: Boolean) {
        when {
            args.pageId.isBlank() -> Logger.log("The pageId is empty.")
            else -> when {
                // Forcing reassigns even an equal value, which still triggers switchMap and
                // reloads. Otherwise data-class equality over all five fields decides whether to
                // reload.
                force -> this.args.value = args
                else -> when {
                    this.args.value != args -> this.args.value = args
                    else -> Unit
                }
            }
        }
    }
}
