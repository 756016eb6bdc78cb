package gridview

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import androidx.core.view.doOnLayout
import app.api.ApiResult
import app.logging.Logger
import app.user3.ContentRepository
import app.util.buildFeedBindingContext
import app.util.canLoadMore
import app.util.limitPageItems
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import dynamicui.components.VisibilityDelegate
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.RelativePosition
import tv.accedo.one.core.model.components.data.GridComponent
import tv.accedo.one.core.model.components.template.ContainerTemplate
import tv.accedo.one.core.model.config.S3Config
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.PaginatedResponse
import tv.accedo.one.core.network.NetworkErrorCodes
import tv.accedo.one.dynamicui.utils.ViewFactoryUtils
import ui.style.findLifecycleOwner
import viewfactory.ViewFactory

/**
 * A grid container: [GridRow]s one below another, filled with the items of its own feed. A row is
 * filled up to its columns before the next one starts, and with loadMore the next feed page is
 * loaded once the last row is in view.
 */
class OneGridView(
    context: Context,
    s3Config: S3Config,
    private val component: GridComponent,
    private val emptyFeedTemplate: ContainerTemplate?,
    private val contentRepository: ContentRepository,
    private val viewFactory: ViewFactory,
    private val actionListener: ViewFactory.ActionListener,
    private val pageProperties: Map<String, Any?>,
    private val containerProperties: Map<String, Any?>,
    private val itemTemplateProperties: Map<String, Any?>
) : LinearLayout(context), ViewFactory.BindableView {

    private var bindingContext: BindingContext = GlobalBindingContext.current
    private var currentResponse: PaginatedResponse? = null
    private var loadJob: Job? = null
    private var itemCount = 0

    /** The configured page size, clamped to 1..50 as the slider does. */
    private val pageSize = s3Config.apiConfiguration.pageSize.coerceIn(1, 50)
    private val maxItems = ViewFactoryUtils.resolveInt(context, component.maxItems, Int.MAX_VALUE)
    private val visibilityDelegate = VisibilityDelegate(this, component)
    private val loadMoreListener = ViewTreeObserver.OnScrollChangedListener { loadMoreIfShown() }

    init {
        id = View.generateViewId()
        tag = component.id
        orientation = VERTICAL
        layoutParams = ViewFactoryUtils.createLayoutParams(context, component.relativeSizes, component.margins, RelativePosition.START)
    }

    private fun loadPage(page: Int) {
        loadJob?.cancel()
        loadJob = this.findLifecycleOwner()?.launch(Dispatchers.Main) {
            // The feed value may itself contain placeholders, so it is evaluated twice.
            val feedUrl = bindingContext.evaluate(bindingContext.evaluate("{{container.feed}}"))
            val response = withContext(Dispatchers.IO) { contentRepository.fetchPage(feedUrl, page, pageSize) }
            when (response) {
                is ApiResult.Success -> {
                    currentResponse = response.data
                    if (response.data.pageInfo.total == 0) {
                        ViewFactoryUtils.bindEmptyFeed(
                            this@OneGridView, component, bindingContext, buildFeedBindingContext(response.data, feedUrl),
                            emptyFeedTemplate, viewFactory, actionListener, pageProperties, containerProperties, itemTemplateProperties
                        )
                    } else {
                        limitPageItems(response.data, maxItems).forEach { addItem(it) }
                    }
                }
                is ApiResult.Failure -> {
                    Logger.error("Failed to get page #$page for Grid (${component.id})")
                    // An empty grid is hidden, unless the connection is lost.
                    if (response.errorCode != NetworkErrorCodes.NO_CONNECTION && itemCount == 0) {
                        visibility = View.GONE
                    }
                }
            }
            loadJob = null
            // A page that leaves the end of the grid in view asks for the next one.
            if (response is ApiResult.Success) doOnLayout { loadMoreIfShown() }
        }
    }

    /** Adds [item] to the last row, starting a new row when that one is full. */
    private suspend fun addItem(item: ContentItem) {
        val last = getChildAt(childCount - 1) as? GridRow
        val row = if (last != null && !last.isFull) last else GridRow(context).also { row ->
            row.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            row.configure(
                component, emptyFeedTemplate, hashCode(), viewFactory, actionListener, false,
                pageProperties, containerProperties, itemTemplateProperties
            )
            row.setBindingContext(bindingContext)
            addView(row)
            // Items are placed once the row is measured and knows its cell size.
            row.doOnLayout { row.populate() }
        }
        row.addContentItem(itemCount++, item, false)
    }

    private fun loadMoreIfShown() {
        val response = currentResponse ?: return
        val last = getChildAt(childCount - 1) ?: return
        val visible = Rect()
        if (loadJob == null && component.loadMore && canLoadMore(response, maxItems) &&
            getLocalVisibleRect(visible) && visible.bottom >= last.top
        ) {
            loadPage(response.pageInfo.page + 1)
        }
    }

    override suspend fun setBindingContext(bindingContext: BindingContext) {
        this.bindingContext = bindingContext
        visibilityDelegate.updateVisibility(bindingContext)
        for (i in 0 until childCount) {
            (getChildAt(i) as? GridRow)?.setBindingContext(bindingContext)
        }
    }

    override fun activate() {
        if (currentResponse == null) loadPage(1)
    }

    override fun onRebind() = visibilityDelegate.onRebind()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnScrollChangedListener(loadMoreListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnScrollChangedListener(loadMoreListener)
        super.onDetachedFromWindow()
    }
}
