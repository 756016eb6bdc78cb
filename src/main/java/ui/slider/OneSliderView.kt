/*
 * Shows a horizontal slider of feed items that fetches its own feed pages and feeds them to a
 * RecyclerView adapter. Binding and activation drive loading: setBindingContext resolves the feed
 * expression and visibility, activate and window visibility start the page-1 load, and scrolling
 * to the end requests the next page while no load is running. Each finished load stores the
 * response, updates the adapter, the enclosing top group and an optional pagination indicator,
 * then may schedule a timed page-1 reload. onRebind rechecks login state for user feeds and hides
 * the top group when nothing was loaded.
 */
package ui.slider

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.user2.UserDataStore
import app.user3.ContentRepository
import app.util.buildFeedBindingContext
import app.util.canLoadMore
import app.util.dpToPxInt
import app.util.hasEnabledAccounts
import app.util.isLargeScreen
import app.util.isTablet
import app.util.limitPageItems
import viewfactory.ViewFactory
import viewfactory.ViewTags
import app.logging.Logger
import ui.style.chooseFocusCandidate
import ui.style.findLifecycleOwner
import ui.style.findTopGroup
import dynamicui.components.FocusGridLayout
import dynamicui.components.GridSpacingDecoration
import dynamicui.components.VisibilityDelegate
import sliderview.adapter.SliderItemAdapter
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.datastore.AuthState
import tv.accedo.one.core.model.components.RelativePosition
import tv.accedo.one.core.model.components.data.Alignment
import tv.accedo.one.core.model.components.data.Gravity
import tv.accedo.one.core.model.components.data.SliderComponent
import tv.accedo.one.core.model.components.template.ContainerTemplate
import tv.accedo.one.core.model.config.S3Config
import tv.accedo.one.core.model.content.PaginatedResponse
import tv.accedo.one.core.network.NetworkErrorCodes
import tv.accedo.one.dynamicui.components.containers.sliderview.helpers.OneSliderRecyclerView
import tv.accedo.one.dynamicui.utils.ViewFactoryUtils
import sliderview.indicator.PaginationIndicatorView
import android.view.Gravity as AndroidGravity

/**
 * A FrameLayout wrapper around a slider RecyclerView that loads its own feed pages
 * and binds them to the slider adapter.
 */
class OneSliderView(
    context: Context,
    private val s3Config: S3Config,
    private val component: SliderComponent,
    private val emptyFeedTemplate: ContainerTemplate?,
    private val contentRepository: ContentRepository,
    private val viewFactory: ViewFactory,
    private val userDataStore: UserDataStore,
    private val actionListener: ViewFactory.ActionListener,
    private val pageProperties: Map<String, Any>,
    private val containerProperties: Map<String, Any>,
    private val itemTemplateProperties: Map<String, Any>
) : FrameLayout(context), ViewFactory.BindableView {

    private val recyclerView = OneSliderRecyclerView(context, component)
    private val sliderAdapter = SliderItemAdapter(
        component, emptyFeedTemplate, viewFactory, actionListener,
        pageProperties, containerProperties, itemTemplateProperties
    )

    private var bindingContext: BindingContext = GlobalBindingContext.current
    private var currentResponse: PaginatedResponse? = null
    private var loadJob: Job? = null

    /**
     * Clamped so a configured size of 0 becomes 1 and 100 becomes 50.
     */
    private val pageSize = s3Config.apiConfiguration.pageSize.coerceIn(1, 50)
    private val maxItems = ViewFactoryUtils.resolveInt(context, component.maxItems, Int.MAX_VALUE)
    /**
     * Center mode and repeated sliders never fetch further pages.
     */
    private val paginationEnabled = !component.centerMode && !component.repeated
    private var paginationIndicator: PaginationIndicatorView? = null
    private var snapHelper: PagerSnapHelper? = null
    private var isUserFeed = false
    /**
     * Snapshot at construction; onRebind refreshes it and compares old and new values to detect a
     * login.
     */
    private var loggedIn = userDataStore.getAuthState() == AuthState.LOGGED_IN
    private val allowNoAuth = s3Config.hasEnabledAccounts()
    /**
     * The property is read as whole minutes, so "5" becomes 300000 ms; a missing or non-numeric
     * value gives 0, which turns timed refreshes off.
     */
    private val refreshRateMillis = containerProperties["refreshRate"]
        ?.toString()
        ?.toIntOrNull()
        ?.let { minutes -> minutes * 60_000L }
        ?: 0L

    // Visibility delegate
    private val visibilityDelegate = VisibilityDelegate(this, component)

    // Focus grid layout helper
    private val focusGridLayout = FocusGridLayout(this, recyclerView.hashCode(), component.relativeSizes, component.itemTemplates, component.weightSum, component.gutter, true, component.centerMode, false, pageProperties, containerProperties)

    private var isActivated = false
    /**
     * The reload goes through loadPage(1), so it replaces the list only when the fetched data
     * differs from the stored response.
     */
    private val refreshTask = Runnable { loadPage(1) }

    init {
        id = View.generateViewId()
        tag = component.id

        // Padding is the content inset, converted from dp; the RecyclerView is laid out inside it.
        layoutParams = ViewFactoryUtils.createLayoutParams(context, component.relativeSizes, component.margins, RelativePosition.START)
        setPadding(
            context.dpToPxInt(ViewFactoryUtils.resolveInt(context, component.contentInset.left, 0)),
            context.dpToPxInt(ViewFactoryUtils.resolveInt(context, component.contentInset.top, 0)),
            context.dpToPxInt(ViewFactoryUtils.resolveInt(context, component.contentInset.right, 0)),
            context.dpToPxInt(ViewFactoryUtils.resolveInt(context, component.contentInset.bottom, 0))
        )
        // Clipping is off here and on the RecyclerView so items and decorations can draw into the
        // padding and past the bounds.
        clipToPadding = false
        clipChildren = false

        // Setup RecyclerView
        recyclerView.adapter = sliderAdapter
        // Fills the width and takes the height of its items.
        recyclerView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        recyclerView.clipToPadding = false
        recyclerView.clipChildren = false
        // Item spacing comes from the same gutter the focus grid layout uses.
        recyclerView.addItemDecoration(GridSpacingDecoration(focusGridLayout.gutterSize))

        // Pagination scroll listener
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // A load that is running and not cancelled blocks new page requests; loadPage sets
                // loadJob back to null when it finishes.
                if (loadJob?.isCancelled == false) return
                val lastVisibleItem = recyclerView.layoutManager.findLastVisibleItemPosition()
                val totalItemCount = sliderAdapter.getRealItemCount()
                // With 10 real items, a last visible position of 9 satisfies 9 >= 9 and counts as
                // the end.
                val atEndOfList = lastVisibleItem >= totalItemCount - 1
                val canLoadMore = sliderAdapter.getRealItemCount() < maxItems
                val currentResponseLocal = currentResponse
                // The next page number comes from the last stored response, so pages are requested
                // in order.
                if (paginationEnabled && atEndOfList && canLoadMore && currentResponseLocal?.pageInfo?.hasMore == true) {
                    loadPage(currentResponseLocal.pageInfo.page + 1)
                }
            }
        })

        addView(recyclerView)
        focusGridLayout.setFocusEnabled(true)
        // Blocks focus for the whole subtree, so none of the slider items can take focus.
        if (component.disableFocus) {
            isFocusable = false
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        }
    }

    /**
     * Loads one feed page on the main dispatcher, with network work on IO. Page 1 replaces
     * existing items and later pages are appended.
     */
    private fun loadPage(page: Int) {
        // Only one load runs at a time; a page-1 refresh cancels a page fetch that is still in
        // flight.
        loadJob?.cancel()
        // If no lifecycle owner is found, nothing is launched and loadJob becomes null.
        loadJob = this.findLifecycleOwner()?.launch(Dispatchers.Main) {
            val shouldStartInstantly = page == 1
            val feedUrl = bindingContext.evaluate("{{container.feed}}")
            // The result of the feed expression is evaluated again, so a feed value that itself
            // holds binding expressions gets resolved too.
            val evaluatedFeedUrl = bindingContext.evaluate(feedUrl)
            val response = withContext(Dispatchers.IO) {
                // Pages are fetched when pagination is on or maxItems fits in one page. Otherwise
                // the whole feed is fetched, e.g. maxItems 30 with pageSize 20 in center mode.
                if (paginationEnabled || maxItems <= pageSize) {
                    contentRepository.fetchPage(evaluatedFeedUrl, page, pageSize)
                } else {
                    contentRepository.fetchFeed(evaluatedFeedUrl)
                }
            }
            when (response) {
                is ApiResult.Success -> {
                    // A response whose data equals the stored data changes nothing on screen,
                    // though it still reschedules the refresh below.
                    val hasHasNewContent = currentResponse?.data != response.data.data
                    currentResponse = response.data
                    if (hasHasNewContent) {
                        // A page-1 result that differs from the stored one replaces the current
                        // items instead of being appended.
                        if (shouldStartInstantly && sliderAdapter.getRealItemCount() > 0) {
                            focusGridLayout.setFocusEnabled(true)
                            sliderAdapter.clearItems()
                        }
                        // The feed context is handed to the enclosing top group as a tag and as a
                        // new binding context, and the group is then rebound.
                        val feedContext = buildFeedBindingContext(response.data, evaluatedFeedUrl)
                        // Update the container template's identityElement with feed context
                        this@OneSliderView.findTopGroup()?.let { group ->
                            group.setTag(ViewTags.TAG_ICON_CONTEXT, feedContext)
                            (group as? ViewFactory.BindableView)?.apply {
                                val newBindingContext = bindingContext.withContext(feedContext)
                                setBindingContext(newBindingContext)
                                onRebind()
                            }
                        }
                        // A total of 0 binds the empty-feed template instead of adding items.
                        if (response.data.pageInfo.total == 0) {
                            ViewFactoryUtils.bindEmptyFeed(
                                containerView = this@OneSliderView,
                                container = component,
                                bindingContext = bindingContext,
                                feedContext = feedContext,
                                emptyFeedTemplate = emptyFeedTemplate,
                                viewFactory = viewFactory,
                                actionListener = actionListener,
                                pageProperties = pageProperties,
                                containerProperties = containerProperties,
                                itemTemplateProperties = itemTemplateProperties
                            )
                        } else {
                            // Items are cut to maxItems, and more pages are offered only when
                            // pagination is enabled.
                            val items = limitPageItems(response.data, maxItems)
                            val hasMore = canLoadMore(response.data, maxItems) && paginationEnabled
                            sliderAdapter.addItems(items, hasMore)
                            // The RecyclerView is set up again with the new real item count after
                            // every append.
                            recyclerView.setupView(sliderAdapter.getRealItemCount())
                            focusGridLayout.setFocusEnabled(false)
                            // The indicator is sized by the feed's reported total, not by the
                            // items loaded so far.
                            setupPaginationIndicator(response.data.pageInfo.total)
                        }
                    } else {
                        Logger.info("The new feed content is the same as the old one")
                    }
                }
                is ApiResult.Failure -> {
                    Logger.error("Failed to get page #$page for Slider (${component.id})")
                    // The slider and its top group are hidden only when the error is not a lost
                    // connection, nothing has been shown yet and no refresh rate is set.
                    if (response.errorCode != NetworkErrorCodes.NO_CONNECTION
                        && sliderAdapter.getRealItemCount() == 0
                        && refreshRateMillis == 0L
                    ) {
                        visibility = View.GONE
                        this@OneSliderView.findTopGroup()?.visibility = View.GONE
                    }
                }
            }
            // Clearing the job lets the scroll listener request the next page.
            loadJob = null
            // Runs after success and failure alike; it does nothing while no response is stored.
            scheduleRefresh()
        }
    }

    override suspend fun setBindingContext(bindingContext: BindingContext) {
        this.bindingContext = bindingContext
        // Any feed whose resolved value contains "user" counts as a user feed, which activate and
        // onRebind gate on login.
        isUserFeed = bindingContext.evaluate("{{container.feed}}").contains("user")
        visibilityDelegate.updateVisibility(bindingContext)
        sliderAdapter.setBindingContext(bindingContext)
        // A slider that was activated before it had a binding context retries activate once the
        // context arrives.
        if (isActivated && currentResponse == null) {
            activate()
        }
    }

    /**
     * The focus grid layout draws after the children, so its drawing appears on top of the items.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        focusGridLayout.draw(canvas)
    }

    override fun focusSearch(direction: Int): View? {
        // The fallback lambda lets the focus grid layout defer to the default focus search.
        return focusGridLayout.focusSearch(direction) { super.focusSearch(direction) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The measure is delegated, and the lambda passes the specs it chooses to the default
        // FrameLayout measure.
        focusGridLayout.onMeasure(widthMeasureSpec, heightMeasureSpec) { w, h -> super.onMeasure(w, h) }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // A visible window either starts the first load when nothing is loaded yet or resumes the
        // refresh timer. A hidden window or an inactive slider stops the timer.
        if (visibility == VISIBLE && isActivated) {
            // A visible window starts the first load only when nothing has been loaded; otherwise
            // it only restarts the refresh timer.
            if (currentResponse == null && sliderAdapter.getRealItemCount() == 0) {
                loadPage(1)
            } else {
                scheduleRefresh()
            }
        } else {
            cancelRefresh()
        }
    }

     override fun activate() {
         isActivated = true
        // Defer loading a user-dependent feed until the user is logged in
        if (!allowNoAuth || loggedIn || !isUserFeed) {
            loadPage(1)
        }
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        // The default result for the focused view is passed to chooseFocusCandidate, which returns
        // the view that gets focus.
        return chooseFocusCandidate(focused, super.focusSearch(focused, direction), direction)
    }

    override fun onRebind() {
        visibilityDelegate.onRebind()
        if (allowNoAuth) {
            val wasLoggedIn = loggedIn
            // Login changes are only tracked when accounts are enabled; otherwise loggedIn keeps
            // its construction value.
            loggedIn = userDataStore.isLoggedIn()
            if (isUserFeed) {
                // Only a transition from logged out to logged in on an activated slider triggers a
                // load. A logged-out user feed hides the top group instead.
                if (isActivated && wasLoggedIn != loggedIn && loggedIn) {
                    activate()
                } else if (!loggedIn) {
                    this.findTopGroup()?.visibility = View.GONE
                }
            }
        }
        // An activated slider with no stored response, or a response with total 0, hides its top
        // group, including while its first page is still loading.
        if (isActivated && (currentResponse == null || currentResponse?.pageInfo?.total == 0)) {
            this.findTopGroup()?.visibility = View.GONE
        }
    }

    private fun setupPaginationIndicator(mediaQty: Int) {
        // A total of 0 or 1 creates no indicator, and an existing indicator is then not updated.
        if (component.paginationIndicator.enabled && mediaQty > 1) {
            // The indicator and its layout params are created once; later calls only update it.
            if (paginationIndicator == null) {
                paginationIndicator = PaginationIndicatorView(context).also {
                    val params = LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT
                    )
                    val leftMargin = component.paginationIndicator.margin.left
                    val topMargin = component.paginationIndicator.margin.top
                    val rightMargin = component.paginationIndicator.margin.right
                    val bottomMargin = component.paginationIndicator.margin.bottom

                    // Default values for margins if not provided
                    val defaultMargin = it.context.dpToPxInt(
                        when {
                            // Only the bottom margin gets a default when none is configured: 32 dp
                            // on large screens, 12 dp on tablets, 8 dp otherwise.
                            isLargeScreen(it.context) -> 32
                            it.context.isTablet -> 12
                            else -> 8
                        }
                    )

                    params.setMargins(
                        ViewFactoryUtils.resolveMargin(it.context, leftMargin, 0),
                        ViewFactoryUtils.resolveMargin(it.context, topMargin, 0),
                        ViewFactoryUtils.resolveMargin(it.context, rightMargin, 0),
                        ViewFactoryUtils.resolveMargin(it.context, bottomMargin, defaultMargin)
                    )
                    // Horizontal gravity comes from gravity and vertical gravity from alignment,
                    // e.g. CENTER with END gives CENTER_HORIZONTAL or BOTTOM.
                    params.gravity = when (component.paginationIndicator.gravity) {
                        Gravity.START -> AndroidGravity.START
                        Gravity.CENTER -> AndroidGravity.CENTER_HORIZONTAL
                        Gravity.END -> AndroidGravity.END
                    } or when (component.paginationIndicator.alignment) {
                        Alignment.START -> AndroidGravity.TOP
                        Alignment.CENTER -> AndroidGravity.CENTER_VERTICAL
                        Alignment.END -> AndroidGravity.BOTTOM
                    }
                    it.layoutParams = params
                    paginationIndicator = it
                }
                if (snapHelper == null) {
                    // PagerSnapHelper makes a fling settle on a single item, which keeps the
                    // indicator in step with the items. It is attached only once.
                    snapHelper = PagerSnapHelper().also {
                        it.attachToRecyclerView(recyclerView)
                    }
                }
                addView(paginationIndicator)
            }
            paginationIndicator?.update(
                recyclerView,
                0,
                component.centerMode,
                mediaQty
            )
        }
    }

    /**
     * Cancels any pending reload first, so at most one refresh is queued.
     */
    private fun scheduleRefresh() {
        cancelRefresh()
        val currentPageInfo = currentResponse?.pageInfo ?: return
        // Timed reloads apply only when page 1 is the whole feed (no more pages) and a refresh
        // rate is set.
        if (currentPageInfo.page == 1 && !currentPageInfo.hasMore && refreshRateMillis > 0L) {
            postDelayed(refreshTask, refreshRateMillis)
        }
    }

    private fun cancelRefresh() {
        // Drops a pending refresh when the window is hidden or the slider is inactive, and before
        // each new refresh is scheduled.
        removeCallbacks(refreshTask)
    }
}
