package gridview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.gridlayout.widget.GridLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import app.logging.Logger
import viewfactory.ViewFactory
import viewfactory.ViewTags
import dynamicui.components.FocusGridLayout
import dynamicui.components.FocusGroup
import ui.style.chooseFocusCandidate
import ui.style.findLifecycleOwner
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.defaultBindingContext
import tv.accedo.one.core.model.components.data.GridComponent
import tv.accedo.one.core.model.components.template.ContainerTemplate
import tv.accedo.one.core.model.components.template.ItemTemplateRule
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.dynamicui.utils.ViewFactoryUtils

class GridRow constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : GridLayout(context, attrs, defStyleAttr), ViewFactory.BindableView {
    private val focusHelper = FocusGroup(this, hashCode())

    private var layoutHelper: FocusGridLayout? = null
    private var component: GridComponent? = null
    private var emptyFeedTemplate: ContainerTemplate? = null
    private var viewFactory: ViewFactory? = null
    private var actionListener: ViewFactory.ActionListener? = null
    private var pageProperties: Map<String, Any?>? = null
    private var containerProperties: Map<String, Any?>? = null
    private var itemTemplateProperties: Map<String, Any?>? = null
    private var populated: Boolean = false
    private var highlightRow = false
    private var nextColumn = 0

    private val mutex = Mutex()
    private val items = mutableListOf<Pair<Int, ContentItem>>()

    private var bindingContext: BindingContext = defaultBindingContext

    /**
     * The number of columns that an item is to span if it needs to.
     *
     * This will be 1 for rows that don't have a highlighted item.
     * For rows with a highlighted item, this is the number of rows that item spans.
     */
    private var columnSpan = 1

    /**
     * Returns true if all spaces in this row are taken up.
     */
    val isFull: Boolean
        get() {
            // An unconfigured row is never full.
            component ?: return false

            if (items.isEmpty()) {
                return false
            }

            val columnCount = ViewFactoryUtils.columnsFor(context, component!!.weightSum)

            if (highlightRow) {
                // A highlighted item fills columnSpan x columnSpan cells but counts as one item.
                // With 4 columns and a span of 2, the row holds 4*2 - (2*2 - 1) = 5 items.
                if (items.size < columnCount * columnSpan - (columnSpan * columnSpan - 1)) {
                    // A highlighted row only has the last row(s) with all their columns filled up, the
                    // other rows have the last column(s) filled.
                    return false
                }
            } else if (items.size < columnCount) {
                return false
            }

            return true
        }

    fun configure(
            component: GridComponent,
            emptyFeedTemplate: ContainerTemplate?,
            groupId: Int,
            viewFactory: ViewFactory,
            actionListener: ViewFactory.ActionListener,
            isHighlightRow: Boolean,
            pageProperties: Map<String, Any?>,
            containerProperties: Map<String, Any?>,
            itemTemplateProperties: Map<String, Any?>
    ) {
        this.component = component
        this.emptyFeedTemplate = emptyFeedTemplate
        this.viewFactory = viewFactory
        this.actionListener = actionListener
        this.pageProperties = pageProperties
        this.containerProperties = containerProperties
        this.itemTemplateProperties = itemTemplateProperties

        this.highlightRow = isHighlightRow

        columnSpan = if (isHighlightRow) ViewFactoryUtils.countRows(component, context) else 1

        // A highlighted row spans columnSpan grid rows so the highlighted item can fill a square
        // of cells.
        rowCount = columnSpan // Row count may be greater than one for rows with a highlighted item
        columnCount = ViewFactoryUtils.columnsFor(context, component.weightSum)

        val layoutHelper = FocusGridLayout(
            viewGroup = this,
            focusGroupId = groupId,
            relativeSizes = component.relativeSizes,
            itemTemplates = component.itemTemplates,
            weightSum = component.weightSum,
            gutter = component.gutter,
            respectItemWeight = false,
            centerItems = false,
            isHighlightRow = isHighlightRow,
            pageProperties = pageProperties,
            containerProperties = containerProperties
        )
        this.layoutHelper = layoutHelper

        layoutHelper.setFocusEnabled(true)

        focusHelper.focusGroupId = groupId

        // If layoutParams is still unset or lacks margins, no bottom gutter is applied.
        val layoutParams = layoutParams as? ViewGroup.MarginLayoutParams
        layoutParams?.setMargins(0, 0, 0, this.layoutHelper?.gutterSize ?: 0)
    }

    /**
     * Rebinds every bindable child of this GridRow.
     */
    override fun rebindChildren() {
        for (child in this.children) {
            (child as? ViewFactory.BindableView)?.rebindChildren()
        }
    }


    override fun addFocusables(views: ArrayList<View>, direction: Int, focusableMode: Int) {
        focusHelper.addFocusables(views) {
            super.addFocusables(views, direction, focusableMode)
        }
    }

    override suspend fun setBindingContext(bindingContext: BindingContext) {
        this.bindingContext = bindingContext

        for (child in this.children) {
            val contentItem = child.getTag(ViewTags.item) as? ContentItem
            // A child without an index tag is bound with index -1.
            val index = child.getTag(ViewTags.index) as? Int ?: -1
            (child as? ViewFactory.BindableView)?.setBindingContext(
                bindingContext
                    .withElement(contentItem)
                    .withElement(ViewFactoryUtils.indexKey(index))
            )
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        layoutHelper?.draw(canvas)
    }

    override fun focusSearch(direction: Int): View? {
        return layoutHelper?.focusSearch(direction) { super.focusSearch(direction) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (layoutHelper != null) {
            // The helper may change the measure specs before GridLayout measures with them.
            layoutHelper?.onMeasure(widthMeasureSpec, heightMeasureSpec) { w, h ->
                super.onMeasure(w, h)
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        return focusHelper.onRequestFocusInDescendants(direction, previouslyFocusedRect) {
            super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
        }
    }

    /**
     * Function: Create a coroutine to add content items to the GridRow
     */
    override fun populate() {
        if (this.items.isEmpty()) {
            populated = true
            return
        }

        // Without a lifecycle owner, nothing is added, yet populated stays true.
        val lifecycleScope = this.findLifecycleOwner() ?: run {
            populated = true
            return
        }
        // Children are created and attached to the view tree, so the work runs on the main thread.
        lifecycleScope.launch(Dispatchers.Main) {
            // Focus is read before children are added, so adding them cannot change it.
            val hasFocus = this@GridRow.hasFocus()
            /**
             * Function: The use of mutex.withLock ensures that the staggered addition of items is
             * thread-safe and mitigates the risk of concurrent modifications.
             */
            mutex.withLock {
                populated = true
                for ((key, value) in this@GridRow.items) {
                    addChild(key, value, false, true)
                }
            }
            this@GridRow.requestLayout()
            // Children built here got no rebind in addChild, so they are all rebound once the loop
            // ends.
            this@GridRow.rebindChildren()
            if (hasFocus) {
                post { refocusRow(this@GridRow) }
            } else {
                // A row without focus turns off the helper's focus handling once it is filled.
                this@GridRow.layoutHelper?.setFocusEnabled(false)
            }
        }
    }

    /**
     * Function: Queues a content item for the grid and adds its view right away once the row is populated
     * params:
     * index -> global index of the item
     * contentItem -> content item info
     * preventRequestLayout -> passed to addViewInLayout to skip requesting a layout.
     * The list of items is guarded by mutex.withLock {}.
     */
    suspend fun addContentItem(index: Int, contentItem: ContentItem, preventRequestLayout: Boolean) {
        mutex.withLock {
            items.add(Pair(index, contentItem))

            // After populate has run, its loop will not run again, so the view is built now. It is
            // rebound at once because no later rebindChildren covers it.
            if (populated) {
                // Once the view is populated, adding additional items needs to be done on
                // the fly
                addChild(index, contentItem, true, preventRequestLayout)
            }
        }
    }

    /**
     * Function: Creates the view for a content item and places it in the next free cell of GridRow
     * params:
     * index - global index of the item
     *
     */
    private suspend fun addChild(index: Int, contentItem: ContentItem, applyBindingContext: Boolean, preventRequestLayout: Boolean) {
        // Until configure has run and the helper has a cell size, nothing is placed, but the item
        // stays queued in items.
        val component = component ?: return
        val viewFactory = viewFactory ?: return
        val actionListener = actionListener ?: return
        val pageProperties = pageProperties ?: return
        val containerProperties = containerProperties ?: return
        val itemTemplateProperties = itemTemplateProperties ?: return
        val layoutHelper = layoutHelper ?: return
        val cellSize = layoutHelper.getCellSize() ?: return

        val columns = ViewFactoryUtils.columnsFor(context, component.weightSum)

        if (component.itemTemplates.isEmpty()) {
            return
        }

        if (items.isEmpty()) {
            return
        }

        // nextColumn counts slots across all grid rows. With 4 columns, slot 6 is row 1, column 2.
        val row = nextColumn / columns
        val column = nextColumn % columns

        val childBindingContext = bindingContext
            .withElement(contentItem)
            .withElement(ViewFactoryUtils.indexKey(index))

        // Rule matching runs off the main thread. The caller then resumes on its own dispatcher
        // before the view is created.
        val rule: ItemTemplateRule = withContext(Dispatchers.Default) {
            ViewFactoryUtils.findMatchingRule(component.itemTemplates, childBindingContext)
                //  Fallback to using first itemTemplate.
                ?: component.itemTemplates.first().also { firstRule ->
                    Logger.warn("None of the itemTemplates matched item '${contentItem.id}'. Falling back to first itemTemplate.")
                }
        }

        val view = viewFactory.createView(
            context = context,
            template = rule,
            emptyFeedTemplate = emptyFeedTemplate,
            actionListener = actionListener,
            pageProperties = pageProperties,
            containerProperties = containerProperties,
            itemTemplateProperties = itemTemplateProperties
        )
        // These tags let setBindingContext rebuild each child's context from its item and index
        // later.
        view.setTag(ViewTags.index, index)
        view.setTag(ViewTags.item, contentItem)
        view.setTag(ViewTags.row, row)
        view.setTag(ViewTags.column, column)
        if (view is ViewFactory.BindableView) {
            view.setBindingContext(childBindingContext)
            if (applyBindingContext) {
                view.rebindChildren()
            }
        }

        val marginRight = if (column == columns - 1) {
            0
        } else {
            layoutHelper.gutterSize
        }

        // In a highlighted row, items beside the highlighted one are stacked, so each one except
        // those in the last grid row gets a gutter below it.
        val marginBottom = if (highlightRow && column != 0 && row < rowCount - 1) {
            layoutHelper.gutterSize
        } else {
            0
        }

        // For non-highlighted rows, this will always be 1. For highlighted rows, it will be greater than or equal to 1
        val spanSize = if (highlightRow && nextColumn == 0) columnSpan else 1

        /**
         * Consumes margins that are considered when calculating the cellSize hence manual
         * width calculation.
         */

        val layoutParams = GridLayout.LayoutParams().apply {
            // A spanning item also covers the gutters between its cells. A 100 px cell with a 10
            // px gutter and a span of 2 gives 2*100 + 1*10 = 210 px.
            width = cellSize.first.toInt() * spanSize + (spanSize - 1) * layoutHelper.gutterSize
            setMargins(0, 0, marginRight, marginBottom)
            rowSpec = GridLayout.spec(row, spanSize)
            columnSpec = GridLayout.spec(column, spanSize)
        }

        this.addViewInLayout(view, -1, layoutParams, preventRequestLayout)

        // Only the highlighted layout skips slots. With 4 columns and a span of 2, items land at
        // slots 0, 2, 3, 6 and 7, leaving clear the cells under the highlighted item.
        nextColumn += when {
            highlightRow && index == 0 -> columnSpan // For the first item, the next column should be past the span of that item
            highlightRow && column == columns - 1 -> columnSpan + 1 // For items further down, the next column will be after the last row. +1 here accounts for the last row item itself being placed in the row.
            else -> 1
        }
    }

    override fun requestChildFocus(child: View, focused: View?) {
        super.requestChildFocus(child, focused)
        // The focused child is recorded so FocusGroup can use it when focus comes back into the
        // row.
        focusHelper.rememberFocusedChild(child)
    }

    override fun focusSearch(focused: View?, direction: Int): View? {
        return chooseFocusCandidate(focused, super.focusSearch(focused, direction), direction)
    }

    private fun refocusRow(gridRow: GridRow) {
        // Focus handling is turned off on the helper before focus is requested again for the row.
        gridRow.layoutHelper?.setFocusEnabled(false)
        gridRow.requestFocus()
    }
}
