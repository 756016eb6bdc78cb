/*
 * Builds a scrollable page from a page response and keeps its child views bound and populated.
 * setPage picks the template for the device category, sets layout and scroll mode, and adds one
 * factory-made child per component. setBindingContext binds every child, then calls afterBind on
 * each, and enables population. Population runs later through one posted runnable that scroll
 * changes, layout passes and binding request. While the window is visible, changes to the global
 * UI context rebind the children, and population requests are ignored until setBindingContext has
 * run once.
 */
package tv.accedo.one.dynamicui.components.page

import android.content.Context
import android.util.AttributeSet
import android.view.ViewTreeObserver
import androidx.core.view.children
import androidx.lifecycle.Observer
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import ui.style.findLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.ContainerBindable
import tv.accedo.one.core.model.components.complex.ContainerCollection
import tv.accedo.one.core.model.components.complex.ContainerComponent
import tv.accedo.one.core.model.components.complex.PageResponse
import tv.accedo.one.core.model.components.layout.GroupComponent
import tv.accedo.one.core.model.components.layout.StackComponent
import tv.accedo.one.core.model.components.template.PageTemplate
import utils.getDeviceCategory
import app.util.isLargeScreen
import viewfactory.ViewFactory
import viewfactory.ViewFactory.BindableView
import viewfactory.ViewTags

open class OnePageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LayoutScrollView(context, attrs, defStyleAttr, defStyleRes), Observer<BindingContext>,
    ViewTreeObserver.OnGlobalLayoutListener {

    init {
        // Lets children draw past their own bounds and into this view's padding.
        clipChildren = false
        clipToPadding = false
        // Large screens repopulate only once scrolling is idle, others also while dragging
        setOnScrollStateChanged(
            if (context.isLargeScreen) {
                { state ->
                    cancelPopulate()
                    // Other states, such as settling, only cancel, so no population runs until a
                    // later idle state.
                    if (state == RecyclerView.SCROLL_STATE_IDLE) {
                        requestPopulate(true)
                    }
                }
            } else {
                { state ->
                    cancelPopulate()
                    if (state == RecyclerView.SCROLL_STATE_IDLE || state == RecyclerView.SCROLL_STATE_DRAGGING) {
                        requestPopulate(true)
                    }
                }
            }
        )
    }

    /**
     * A single Runnable instance is kept because removeCallbacks matches by identity, and a fresh
     * lambda could never be cancelled.
     */
    private val populateTask = Runnable {
        populateViews(this)
    }

    /**
     * Set only by setBindingContext and never reset, so it stays true across later setPage calls.
     */
    private var populated = false

    /**
     * Replaced by setBindingContext and merged with each global change in onChanged.
     */
    private var bindingContext: BindingContext = GlobalBindingContext.current

    private fun cancelPopulate() = removeCallbacks(populateTask)

    /**
     * Each call cancels the pending run, so a throttled run fires 250 ms after the last request:
     * three requests 100 ms apart give one run at 450 ms.
     */
    private fun requestPopulate(throttle: Boolean = false) {
        if (!populated) return
        cancelPopulate()
        if (throttle) {
            postDelayed(populateTask, SCROLL_STATE_POPULATE_THRESHOLD)
        } else {
            post(populateTask)
        }
    }

    /**
     * Suspends between children, so it must be called from a coroutine, and it returns this view
     * for chaining.
     */
    suspend fun setPage(
        pageResponse: PageResponse,
        oneViewFactory: ViewFactory,
        actionListener: ViewFactory.ActionListener
    ): OnePageView {
        // Clears the previous page and scroll offset so a reused view starts empty at the top.
        removeAllViews()
        scrollTo(0, 0)
        val rule = context.getDeviceCategory()
        val pageTemplate = pageResponse.pageComponent
            .pageTemplates.template[rule]
        // With no template for this device category the page stays empty.
        if (pageTemplate == null) {
            requestLayout()
            return this
        }
        when (pageTemplate.component) {
            is GroupComponent -> setLayoutMode(LayoutMode.LINEAR_LAYOUT)
            is StackComponent -> setLayoutMode(LayoutMode.FRAME_LAYOUT)
            else -> setLayoutMode(LayoutMode.LINEAR_LAYOUT)
        }
        when (pageTemplate.scrollDirection) {
            PageTemplate.ScrollDirection.NONE -> {
                setScrollMode(ScrollMode.NONE)
            }
            else -> {
                setScrollMode(ScrollMode.VERTICAL)
            }
        }

        val containerComponents = when (val component = pageTemplate.component) {
            is GroupComponent -> component.children
            is StackComponent -> component.children
            else -> null
        }
        // Neither group nor stack: the template component is the page's only child, with no
        // per-container properties.
        if (containerComponents == null) {
            val v = oneViewFactory.createView(
                context, pageTemplate.component,
                null,
                actionListener,
                pageTemplate.properties
            )
            v.setTag(ViewTags.COMPONENT, pageTemplate.component)
            addView(v)
            requestLayout()
            return this
        }
        containerComponents.forEach { container ->
            when (container) {
                is ContainerCollection -> {
                    container.containers.forEach { containerComponent ->
                        if (containerComponent.containerTemplate == null) {
                            // Skips only this container, and the loop continues with the next one.
                            return@forEach
                        }
                        val childComponent = containerComponent.containerTemplate!!
                        val view = oneViewFactory.createView(
                            context,
                            childComponent.component,
                            containerComponent.emptyFeedTemplate,
                            actionListener,
                            pageTemplate.properties,
                            childComponent.properties,
                            containerComponent = containerComponent
                        )
                        // Binding later wraps this tag as a ContainerBindable element; other tags
                        // yield a null element.
                        view.setTag(ViewTags.COMPONENT, containerComponent)
                        // preventRequestLayout avoids a layout pass per child, and a single
                        // requestLayout follows after all are added.
                        addViewInLayout(view, -1, view.layoutParams, true)
                        // Suspends at least 10 ms per child, so 20 children add at least 200 ms
                        // and let other work run between additions.
                        delay(10)
                    }
                }
                else -> {
                    val v = oneViewFactory.createView(
                        context, container,
                        null,
                        actionListener,
                        pageTemplate.properties
                    )
                    v.setTag(ViewTags.COMPONENT, container)
                    addViewInLayout(v, -1, v.layoutParams, true)
                    delay(10)
                }
            }
        }
        requestLayout()
        return this
    }

    override fun onChanged(globalContext: BindingContext) {
        // Merges rather than replaces, so the global context layers onto what setBindingContext
        // supplied.
        bindingContext = bindingContext.withContext(globalContext)
        // With no lifecycle owner, the merged context is kept but children are not rebound until a
        // later bind.
        findLifecycleOwner()?.launch(Dispatchers.Main) {
            for (child in children) {
                val element = (child.getTag(ViewTags.COMPONENT) as? ContainerComponent)
                    ?.let { component -> ContainerBindable(component) }
                val context = child.getTag(ViewTags.BINDING_CONTEXT) as? BindingContext
                (child as? BindableView)?.setBindingContext(bindingContext.withElement(element).withContext(context))
            }
            // Separate pass, so afterBind runs only after every child has its new context.
            for (child in children) {
                (child as? BindableView)?.afterBind()
            }
        }
    }

    suspend fun setBindingContext(bindingContext: BindingContext) {
        // Replaces any previously merged global context.
        this.bindingContext = bindingContext
        for (child in children) {
            val element = (child.getTag(ViewTags.COMPONENT) as? ContainerComponent)
                ?.let { component -> ContainerBindable(component) }
            val childContext = child.getTag(ViewTags.BINDING_CONTEXT) as? BindingContext
            (child as? BindableView)?.setBindingContext(this.bindingContext.withElement(element).withContext(childContext))
        }
        for (child in children) {
            (child as? BindableView)?.afterBind()
        }
        // Enabled after binding so populate never runs on unbound children, and the unthrottled
        // request posts a run for the next loop turn.
        populated = true
        requestPopulate()
    }

    override fun onGlobalLayout() {
        // Fires on every layout pass of the tree, and the throttle merges bursts into one run.
        requestPopulate(true)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Listening only while visible stops hidden pages from rebinding or populating.
        if (visibility == VISIBLE) {
            // Without a lifecycle owner no observer is added, but the layout listener still is.
            findViewTreeLifecycleOwner()?.let {
                GlobalBindingContext.uiContext.observe(it, this)
            }
            viewTreeObserver.addOnGlobalLayoutListener(this)
        } else {
            GlobalBindingContext.uiContext.removeObserver(this)
            viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    }

    companion object {

        /**
         * Delay in milliseconds for throttled population requests.
         */
        private const val SCROLL_STATE_POPULATE_THRESHOLD = 250L

        // Populates each child at most once, marking it with a tag
        private fun populateViews(page: OnePageView) {
            page.children.forEach { v ->
                val isPopulated = v.getTag(ViewTags.POPULATED) == true
                // Children rejected by shouldPopulate stay untagged, so each later run checks them
                // again.
                if (!isPopulated && page.shouldPopulate(v)) {
                    (v as? BindableView)?.populate()
                    v.setTag(ViewTags.POPULATED, true)
                }
            }
        }
    }
}
