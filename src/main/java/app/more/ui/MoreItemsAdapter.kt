/*
 * Lists the selectable items of one More entry, using one layout for the whole list based on its
 * state: not loaded, empty, a single item, or several. There is always at least one row, so the
 * placeholder and empty states still render. For several items, a decoration registered with the
 * RecyclerView runs on every draw. It hides logo tiles that are not fully visible and puts a "+N"
 * remaining count on the last visible one. setItems replaces the data and rebinds every row.
 */
package app.more.ui

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import app.ui.binding.CardLinearBinding
import app.ui.binding.ImageTextBinding
import app.ui.binding.ItemFrameBinding
import app.util.getLayoutInflater
import app.util.replaceUnderscores
import app.util.setTintedDrawableByName
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.config.MoreItem
import tv.accedo.one.core.model.personalisation.MultiSelectItem
import tv.accedo.one.core.resource.ResourceLoader

class MoreItemsAdapter(private val primaryColorSelector: ColorStateList, private val secondaryColorSelector: ColorStateList) : RecyclerView.Adapter<MoreItemsAdapter.BaseHolder>() {

    companion object {
        private fun createPlaceholderView(parent: ViewGroup): View {
            return View(parent.context)
        }
    }

    /**
     * Null means not loaded and shows a blank placeholder. An empty list shows the favorites-empty
     * row.
     */
    var items: List<MultiSelectItem>? = null
    /**
     * Read by FavoritesEmptyHolder to pick its icon name.
     */
    var moreItem: MoreItem = MoreItem()

    val primaryColor: ColorStateList get() = primaryColorSelector
    val secondaryColor: ColorStateList get() = secondaryColorSelector

    /**
     * A single instance, added in onAttachedToRecyclerView and removed in
     * onDetachedFromRecyclerView.
     */
    private val scrollDecoration = ScrollVisibilityDecoration()

    abstract inner class BaseHolder(parent: ViewGroup, binding: ViewBinding) : RecyclerView.ViewHolder(binding.root) {
        abstract fun bind(item: MultiSelectItem)
    }

    /**
     * Used while items is null. Its view is a bare View supplied through a ViewBinding lambda, and
     * bind ignores the item.
     */
    inner class PlaceholderHolder(parent: ViewGroup) : BaseHolder(parent, ViewBinding { createPlaceholderView(parent) }) {
        override fun bind(item: MultiSelectItem) {
            // NOOP
        }
    }

    inner class FavoritesEmptyHolder(parent: ViewGroup, val binding: ImageTextBinding = getLayoutInflater(parent.context).run { ImageTextBinding.inflate(this, parent, false) }) : BaseHolder(parent, binding) {
        override fun bind(item: MultiSelectItem) {
            binding.imageView.run {
                // Uses the entry's icon name, falling back to empty_favorites. Either name passes
                // through replaceUnderscores before being tinted with the primary color.
                val icon = moreItem.icon?.replaceUnderscores() ?: "empty_favorites".replaceUnderscores()
                setTintedDrawableByName(icon, primaryColor)
            }

            binding.subtitleText.run {
                text = GlobalBindingContext.translate("settings.account.preferences.empty.title")
                setTextColor(primaryColor)
            }

            binding.titleText.run {
                text = GlobalBindingContext.translate("settings.account.preferences.empty.description")
                setTextColor(secondaryColor)
            }
        }
    }

    inner class ItemLogoHolder(parent: ViewGroup, val binding: ItemFrameBinding = getLayoutInflater(parent.context).run { ItemFrameBinding.inflate(this, parent, false) }) : BaseHolder(parent, binding) {

        override fun bind(item: MultiSelectItem) {
            binding.icon.run {
                // Only the image and title color are set here. The title's text and visibility are
                // driven by the decoration through clearBadge and showCount.
                ResourceLoader.loadImage(binding.icon, item.imageUrl)
            }
            binding.title.setTextColor(primaryColor)
        }

        // Returns the tile to its normal look: full opacity and a hidden, empty count label.
        fun clearBadge() {
            binding.icon.run {
                alpha = 1.0f
            }
            binding.title.run {
                visibility = View.INVISIBLE
                text = ""
            }
        }

        fun showCount(visibleItemCount: Int) {
            // Counts rows beyond the visible ones, capped at 99. For example, 12 items with 5
            // visible gives +7, and 150 with 5 gives +99. A result of zero or less clears the
            // badge instead.
            val remainingItemCount = (itemCount - visibleItemCount).coerceAtMost(99)
            if (remainingItemCount > 0) {
                binding.icon.run {
                    alpha = 0.2f
                }
                binding.title.run {
                    text = "+$remainingItemCount"
                    visibility = View.VISIBLE
                }
            } else {
                clearBadge()
            }
        }
    }

    inner class LabelLogoHolder(parent: ViewGroup, val binding: CardLinearBinding = getLayoutInflater(parent.context).run { CardLinearBinding.inflate(this, parent, false) }) : BaseHolder(parent, binding) {
        override fun bind(item: MultiSelectItem) {
            binding.icon.run {
                ResourceLoader.loadImage(binding.icon, item.imageUrl)
            }
            binding.label.run {
                text = item.label
                setTextColor(primaryColor)
            }
        }
    }

    override fun onBindViewHolder(holder: BaseHolder, position: Int) {
        // A position with no matching item binds a default MultiSelectItem. This is the case for
        // the single row shown for null or empty data.
        val item = items?.getOrNull(position) ?: MultiSelectItem()
        holder.bind(item)
    }

    /**
     * View types follow getItemViewType: -1 is the placeholder, 0 the empty message, 1 the label
     * with logo, and any other value the logo tile.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseHolder = when (viewType) {
        -1 -> PlaceholderHolder(parent)
        0 -> FavoritesEmptyHolder(parent)
        1 -> LabelLogoHolder(parent)
        else -> ItemLogoHolder(parent)
    }

    /**
     * Set items for display.
     */
    fun setItems(moreItem: MoreItem, items: List<MultiSelectItem>?) {
        this.moreItem = moreItem
        this.items = items
        // Every row is rebound because the view type depends on the size of the whole list.
        notifyDataSetChanged()
    }

    /**
     * Never 0: null or empty data still yields one row, for the placeholder or the empty message.
     */
    override fun getItemCount(): Int = (items?.size ?: 0).coerceAtLeast(1)

    /**
     * The type is the same for every position and depends only on list size: null gives -1, empty
     * gives 0, one item gives 1, and two or more give 2. For example, three items produce three
     * logo tiles.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            items == null -> -1
            items.isNullOrEmpty() -> 0
            items?.size == 1 -> 1
            else -> 2
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerView.addItemDecoration(scrollDecoration)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // The decoration is removed before calling super, mirroring the order used when it was
        // added.
        recyclerView.removeItemDecoration(scrollDecoration)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    inner class ScrollVisibilityDecoration : RecyclerView.ItemDecoration() {

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            super.onDraw(canvas, parent, state)
            // Hide logo items that are not completely visible;
            // the last completely visible one shows how many items remain.
            var visibleItemCount = 0
            var itemLogoHolder: ItemLogoHolder? = null
            // Only ItemLogoHolder children are counted or hidden. Other holder types are left
            // untouched.
            parent.children.forEach {
                val holder = parent.getChildViewHolder(it)
                if (holder is ItemLogoHolder) {
                    // Requires the view to be completely visible, without end-point inclusion, so
                    // a tile clipped by even a little counts as not visible.
                    val isVisible = parent.layoutManager?.isViewPartiallyVisible(it, true, false) == true
                    if (isVisible) {
                        // Each visible tile is cleared first. As a result, only the last fully
                        // visible child in layout order keeps a badge.
                        holder.clearBadge()
                        visibleItemCount += 1
                        itemLogoHolder = holder
                    }
                    // Clipped tiles are set to GONE, and visible ones are restored to VISIBLE, on
                    // every draw.
                    it.visibility = if (isVisible) View.VISIBLE else View.GONE
                }
            }
            // If no tile is fully visible, no badge is shown. For example, with 10 items and 4
            // fully visible, the fourth tile shows +6 at 0.2 alpha.
            itemLogoHolder?.showCount(visibleItemCount)
        }
    }
}
