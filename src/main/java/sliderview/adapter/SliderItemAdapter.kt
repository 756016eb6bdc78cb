/*
 * Feeds a RecyclerView slider with content items, each paired with the index of the item template
 * it matches and a binding context that layers the container properties, the item and its
 * position. addItems and setBindingContext build these triples on Dispatchers.Default under a
 * mutex, then replace the list and refresh the whole data set, while clearItems empties it.
 * getItemViewType passes the template index to onCreateViewHolder, which builds and sizes the
 * view, and onBindViewHolder then binds it asynchronously on the main thread. When repeated,
 * positions wrap through toDataIndex over a near-unbounded count; otherwise a trailing progress
 * row appears while hasMore is set.
 */
package sliderview.adapter

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import app.binding.BindingContexts
import app.util.getViewThemeColor
import app.util.inflateView
import kotlinx.coroutines.*
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import theme.ThemeColors
import viewfactory.ViewFactory
import viewfactory.ViewLayouts
import viewfactory.ViewTags
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.components.data.SliderComponent
import tv.accedo.one.core.model.components.template.ContainerTemplate
import tv.accedo.one.core.model.components.template.ItemTemplateRule
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.dynamicui.utils.ViewFactoryUtils
import viewholder.ItemViewHolder
import app.logging.Logger

/**
 * Each change swaps the whole item list, so only full data-set refreshes are issued.
 */
@SuppressLint("NotifyDataSetChanged")
class SliderItemAdapter(
    private val sliderComponent: SliderComponent,
    private val emptyFeedTemplate: ContainerTemplate?,
    private val viewFactory: ViewFactory,
    private val actionListener: ViewFactory.ActionListener,
    private val pageProperties: Map<String, Any>,
    private val containerProperties: Map<String, Any>,
    private val itemTemplateProperties: Map<String, Any>,
) : RecyclerView.Adapter<ItemViewHolder>() {
    private val itemTemplates: List<ItemTemplateRule> = sliderComponent.itemTemplates
    private val repeated = sliderComponent.repeated
    /**
     * Serialises addItems, clearItems and setBindingContext, so a rebuild of the list cannot
     * interleave with an append.
     */
    private val mutex = Mutex()

    /**
     * Each triple holds the item, its template index and its fully layered binding context; a
     * template index of -1 is handled as an item with no template.
     */
    private var items: List<Triple<ContentItem, Int, BindingContext>> = listOf()
    private val containerBinding = BindingContexts.createDictionary("container", containerProperties)
    /**
     * Starts empty until setBindingContext stores a caller context with the container dictionary
     * layered on.
     */
    private var bindingContext = BindingContexts.createBindingContext()

    private var hasMore: Boolean = false

    suspend fun addItems(contentItems: List<ContentItem>, hasMore: Boolean) {
        mutex.withLock {
            val bindingContext =  this.bindingContext

            val items =  withContext(Dispatchers.Default) {
                coroutineScope {
                    contentItems.mapIndexed { index, item ->
                        async {
                            val itemBindingContext = bindingContext.withElement(item)
                            // The index continues from the current list size, so with 10 existing
                            // items the first appended item gets index 10; the list is only
                            // replaced after awaitAll, so this size is still the old one.
                            val indexBindingContext = itemBindingContext.withElement(ViewFactoryUtils.indexElement(index + this@SliderItemAdapter.items.size))
                            val rowTemplate =
                                ViewFactoryUtils.findTemplateIndex(itemTemplates, indexBindingContext)
                            Triple(item, rowTemplate, indexBindingContext)
                        }
                    }.awaitAll()
                }
            }

            this.items += items
            this.hasMore = hasMore

            // hasMore is updated in the same step, so the progress row's presence changes together
            // with the new items.
            notifyDataSetChanged()
        }
    }

    suspend fun clearItems() {
        mutex.withLock {
            // hasMore is left as it was, so a non-repeated slider can still show only its progress
            // row.
            items = listOf()
            notifyDataSetChanged()
        }
    }

    fun getRealItemCount(): Int {
        return items.size
    }

    fun toDataIndex(position: Int): Int {
        // With 5 items in repeated mode, position 12 maps to item 2; otherwise positions pass
        // through, so the progress row sits at index items.size.
        return if (repeated && items.isNotEmpty()) (position % items.size) else position
    }

    override fun onBindViewHolder(
        itemViewHolder: ItemViewHolder,
        position: Int,
    ) {
        // The view types come from getItemViewType: -2 is the progress row, -1 an item without a
        // template, any other value a template index.
        when (itemViewHolder.itemViewType) {
            // Progress bar row
            -2 -> {
                itemViewHolder.itemView.isFocusable = true
            }

            // Item without a template
            -1 -> {
                itemViewHolder.itemView.isFocusable = true

                val baseContext = items[toDataIndex(position)]
                Logger.warn("SliderItemAdapter: Trying to bind $baseContext, but it has no template defined.")
            }

            else -> {
                val (item, _, indexBindingContext) = items[toDataIndex(position)]

                // Hide the new view until we know it is assigned to the correct item.
                // This approach does not hide the initial view since contentItem is not yet set.
                val current = itemViewHolder.itemView.getTag(ViewTags.contentItem) as? ContentItem
                if (current != null && current.id != item.id) {
                    itemViewHolder.itemView.visibility = View.INVISIBLE
                }

                // Cancel any pending bind job of this view and start a new one
                val oldJob = itemViewHolder.itemView.tag as? Job
                oldJob?.cancel()
                itemViewHolder.itemView.setTag(
                    GlobalScope.launch(Dispatchers.Main) {
                        itemViewHolder.bind(indexBindingContext)
                        itemViewHolder.onBound()
                        // The item tag is only written after bind and onBound finish, so a bind
                        // that is cancelled leaves the previous item recorded.
                        itemViewHolder.itemView.setTag(ViewTags.contentItem, item)
                    }
                )
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): ItemViewHolder {
        val context = parent.context

        val rowTemplate =
            if (viewType == -2 || viewType == -1) {
                // Progress and untemplated rows are sized with the first template, so this
                // requires at least one template.
                itemTemplates[0]
            } else {
                itemTemplates[viewType]
            }

        val itemView =
            when (viewType) {
                -2 -> {
                    context.inflateView(ViewLayouts.progressBar, parent, false).also {
                        val progressBar = it.findViewById<ProgressBar>(ViewTags.progressBar)
                        progressBar?.indeterminateTintList =
                            ColorStateList.valueOf(progressBar.getViewThemeColor(ThemeColors.accent))
                    }
                }

                -1 -> {
                    viewFactory.createLoadingView(context)
                }

                else -> {
                    viewFactory.createView(
                        context,
                        rowTemplate,
                        emptyFeedTemplate,
                        actionListener,
                        pageProperties,
                        containerProperties,
                        itemTemplateProperties,
                    )
                }
            }

        val templateWeights =
            ViewFactoryUtils.resolveWeight(context, rowTemplate.templateWeights)
        val weightSum =
            ViewFactoryUtils.resolveWeight(context, sliderComponent.weightSum)
        // For example, a parent width of 1080, a weight of 1 and a weight sum of 4 give a width of
        // 270; an unmeasured parent gives 0.
        val itemWidth = (parent.measuredWidth * templateWeights / weightSum).toInt()

        // The width is applied only when the created view already carries layout params.
        itemView.layoutParams?.width = itemWidth
        return ItemViewHolder(itemView)
    }

    suspend fun setBindingContext(bindingContext: BindingContext) {
        mutex.withLock {
            // The stored context is reused by later addItems calls.
            val totalBindingContext = bindingContext.withElement(containerBinding)
            this.bindingContext = totalBindingContext

            // Indexes restart at 0 over the whole list, matching the running offsets addItems
            // used, and every template is chosen again against the new context.
            val currentItems = this.items // Capture current state
            val newItems = withContext(Dispatchers.Default) {
                coroutineScope {
                    currentItems.mapIndexed { index, (item, _, _) ->
                        async {
                            val itemBindingContext = totalBindingContext.withElement(item)
                            val indexBindingContext = itemBindingContext.withElement(ViewFactoryUtils.indexElement(index))
                            val rowTemplate =
                                ViewFactoryUtils.findTemplateIndex(itemTemplates, indexBindingContext)
                            Triple(item, rowTemplate, indexBindingContext)
                        }
                    }.awaitAll()
                }
            }

            this.items = newItems
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return if (repeated) {
            if (items.size > 1) {
                // Create "infinite" item count
                Int.MAX_VALUE
            } else {
                items.size
            }
        } else {
            items.size + (if (hasMore) 1 else 0)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Only a non-repeated slider with hasMore gets the progress type, at the one position just
        // past the last item.
        return if (repeated || !hasMore || position != items.size) {
            items[toDataIndex(position)].second
        } else {
            -2
        }
    }

    companion object
}
