/*
 * Shows a personalisation row: a horizontal inner list of the view model's preference items, plus
 * either the button_new image or a progress spinner. On construction the holder observes the view
 * model's state LiveData and calls load() unless the data is already LOADED or SAVED. Each state
 * change posts an update that sets or clears the waiting flag for this row's item in the outer
 * adapter. bind reads the same state to choose between the image and the spinner, and taps are
 * forwarded only while the row is not waiting.
 */
package app.more.ui

import tv.accedo.one.app.R
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.more.MoreItemViewHolder
import app.ui.binding.ProgressRecyclerBinding
import app.util.layoutInflater
import app.util.setTintedImageResource
import tv.accedo.one.app.personalisation.PersonalisationViewModel
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.config.MoreItem
import ui.style.clipToRoundedOutline
import ui.style.setRippleColor

class PersonalisationHolder(
    parent: ViewGroup,
    val preferencesViewModel: PersonalisationViewModel,
    val binding: ProgressRecyclerBinding = ProgressRecyclerBinding.inflate(parent.context.layoutInflater, parent, false),
) : MoreItemViewHolder(parent, binding.root)
{
    /**
     * The tints are computed once and passed to the inner adapter so its items match this row.
     */
    private val primaryTint: ColorStateList = parent.context.getForegroundColor(true, 0.8f)
    private val secondaryTint: ColorStateList = parent.context.getForegroundColor(true, 0.7f)
    private val adapter = MoreItemsAdapter(primaryTint, secondaryTint)
    /**
     * The observer is held in a field so the same instance can be removed before observing again;
     * a new lambda each time could not be removed.
     */
    private val stateObserver: Observer<PersonalisationViewModel.State> = Observer { onStateChanged(parent, it) }

    init
    {
        with(itemView) {
            setRippleColor(R.color.color_list_background)
            clipToRoundedOutline(context.resources.getDimensionPixelSize(R.dimen.settings_item_corner))
            background = parent.context.createBackground(true)
            isClickable = true
        }
        with(binding.recyclerView) {
            // suppressLayout(true) blocks layout and scroll requests, so the inner list stays
            // static except while bind briefly unlocks it.
            layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
            adapter = this@PersonalisationHolder.adapter
            itemAnimator = null
            suppressLayout(true)
        }
        binding.imageView.setTintedImageResource(R.drawable.button_new, primaryTint)

        // State is observed only if the parent has a view tree lifecycle owner. Removing first
        // keeps the observer from being registered twice for that owner.
        parent.findViewTreeLifecycleOwner()?.let { lifecycleOwner ->
            preferencesViewModel.state.removeObserver(stateObserver)
            preferencesViewModel.state.observe(lifecycleOwner, stateObserver)
        }

        // Any other state, including null or LOADING, triggers load().
        if (preferencesViewModel.state.value != PersonalisationViewModel.State.LOADED && preferencesViewModel.state.value != PersonalisationViewModel.State.SAVED)
            preferencesViewModel.load()
    }

    private fun onItemClick(selected: Boolean, item: MoreItem, view: View)
    {
        if (!selected)
            adapterOrNull?.let { itemClickListener?.invoke(it, item) }
    }

    /**
     * Updates are dropped while the row is detached or has no adapter position. The item is read
     * from the outer adapter at the current position, not the one captured at bind time.
     */
    private fun onStateChanged(parent: ViewGroup, state: PersonalisationViewModel.State)
    {
        if (!binding.root.isAttachedToWindow)
            return

        if (bindingAdapterPosition == RecyclerView.NO_POSITION)
            return

        val item = adapterOrNull?.items?.get(bindingAdapterPosition) ?: return
        val runnable = when (state)
        {
            PersonalisationViewModel.State.LOADING -> Runnable { applyLoadingState(item) }
            // States other than LOADING, LOADED and SAVED return without changing anything.
            PersonalisationViewModel.State.LOADED, PersonalisationViewModel.State.SAVED -> Runnable { applyLoadedState(item) }
            else -> return
        }

        // post defers the waiting-flag change to a later pass of the UI thread's queue instead of
        // applying it inside the LiveData callback.
        parent.post(runnable)
    }

    private fun applyLoadingState(moreItem: MoreItem) {
        adapterOrNull?.setWaiting(moreItem, true)
    }

    private fun applyLoadedState(moreItem: MoreItem) {
        adapterOrNull?.setWaiting(moreItem, false)
    }

    override fun bind(item: MoreItem, bindingContext: BindingContext)
    {
        // SAVED always gives false and LOADING gives true. LOADED gives true only while the
        // adapter still marks this item as waiting.
        val selected = (preferencesViewModel.state.value != PersonalisationViewModel.State.SAVED) &&
            ((preferencesViewModel.state.value == PersonalisationViewModel.State.LOADING) || (adapterOrNull?.isWaiting(item) ?: false))

        with(binding.recyclerView) {
            // Layout is unlocked so the new items can be laid out, then locked again.
            suppressLayout(false)
            this@PersonalisationHolder.adapter.setItems(item, preferencesViewModel.items)
            suppressLayout(true)
        }

        with(binding.imageView) {
            // The image appears only when the item has an action and is not waiting, so it never
            // shows at the same time as the spinner.
            isVisible = item.action != null && !selected
            setTintedImageResource(R.drawable.button_new, primaryTint)
        }

        with(binding.progressBar) {
            indeterminateTintList = primaryTint
            isVisible = selected
        }

        // The listener captures selected from this bind, so a tap is ignored until a rebind after
        // waiting ends.
        itemView.setOnClickListener { onItemClick(selected, item, it) }
    }
}
