/*
 * Adapter for the More menu list. It maps each item's type string to a view type and a holder, and
 * pushes the auth state, the click listener and the checkable flag into each holder before
 * binding. It also tracks one selected top-level row and a per-item waiting flag. Selection is
 * resolved to the top-level ancestor of the chosen item. When the list is not loaded yet, the
 * selection is kept until the items setter applies it again.
 */
package app.more

import android.view.ViewGroup
import android.widget.Checkable
import androidx.recyclerview.widget.RecyclerView
import app.more.ui.ActionItemHolder
import app.more.ui.ButtonViewHolder
import app.more.ui.LinkViewHolder
import app.more.ui.OptionsViewHolder
import app.more.ui.PersonalisationHolder
import app.more.ui.RadioGroupHolder
import app.more.ui.SwitchViewHolder
import app.more.ui.TextItemHolder
import app.more.ui.TitleViewHolder
import app.user2.SettingsStore
import app.user3.ConfigRepository
import app.util.isTablet
import tv.accedo.one.app.personalisation.PersonalisationViewModel
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.datastore.AuthState
import tv.accedo.one.core.model.OnePersonalisationPreferenceAction
import tv.accedo.one.core.model.config.MoreItem

class MoreItemsAdapter(
    private val configRepository: ConfigRepository,
    private val preferencesDataStore: SettingsStore,
    private val preferencesViewModel: PersonalisationViewModel,
    val isRoot: Boolean,
) : RecyclerView.Adapter<MoreItemViewHolder>() {
    /**
     * Keyed by item equality. An entry stays in the map after its item leaves the list.
     */
    private val waitingMap = hashMapOf<MoreItem, Boolean>()
    private var selectedItem: MoreItem? = null
    private var selectedPosition = RecyclerView.NO_POSITION

    init {
        // Ids are plain positions (see getItemId), so an id names a slot, not an item.
        setHasStableIds(true)
    }

    var bindingContext: BindingContext = GlobalBindingContext.current
    /**
     * The whole list is refreshed first. Then the stored selection is applied again, so its index
     * is looked up in the new list or cleared if the item is gone.
     */
    var items: List<MoreItem> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()

            selectedItem?.let { setSelectedItem(it) }
        }
    /**
     * Replacing the listener rebinds every row, because holders copy it only in onBindViewHolder.
     */
    var onItemClick: ((adapter: MoreItemsAdapter, item: MoreItem) -> Unit)? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var authState: AuthState = AuthState.LOGGED_OUT
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Recursively check the item tree and find the root of the given [selected] [MoreItem]
     * from the [rootItemList].
     */
    private fun findRootOf(
        rootItemList: List<MoreItem>,
        selected: MoreItem,
    ): MoreItem? =
        if (rootItemList.contains(selected)) {
            // A direct member is its own root.
            selected
        } else {
            // Returns the top-level entry whose subtree contains selected. For example, if
            // selected is a grandchild under items[2], the search finds it below items[2] and
            // returns items[2].
            rootItemList.firstOrNull { item ->
                findRootOf(item.items, selected) != null
            }
        }

    /**
     * Items never marked read as not waiting.
     */
    fun isWaiting(item: MoreItem): Boolean = waitingMap[item] ?: false

    /**
     * Only tablet ActionItemHolder rows in the root list whose view implements Checkable show a
     * checked state. Switch rows are excluded.
     */
    private fun supportsCheckable(holder: RecyclerView.ViewHolder): Boolean =
        holder.itemView.context.isTablet &&
            holder is ActionItemHolder &&
            holder !is SwitchViewHolder &&
            holder.checkable &&
            holder.itemView is Checkable

    /**
     * Maps item to its top-level ancestor, records that ancestor's index, and refreshes both the
     * new and the previous row. A null item, or an item not found in the tree, clears the
     * selection.
     */
    fun setSelectedItem(item: MoreItem?) {
        val previousSelectedPosition = selectedPosition

        val root =
            item?.let {
                if (items.isNotEmpty()) {
                    findRootOf(items, it)
                } else {
                    // There is no list to search yet, so the raw item is stored. The items setter
                    // calls this method again once data arrives.
                    selectedItem = item

                    selectedPosition = RecyclerView.NO_POSITION

                    return // we can assume the items property setter will do the rest
                }
            }
        // A root whose index is -1 ends in the clearing branch below, the same as a null root.
        root?.let {
            items
                .indexOf(root)
                .takeIf { index -> index >= 0 }
                ?.also { index ->
                    selectedItem = root
                    selectedPosition = index
                    notifyItemChanged(index) // even if the position does not change, we may still need to trigger a selector state update in sub item views
                }
        } ?: run {
            selectedItem = null
            selectedPosition = RecyclerView.NO_POSITION
        }

        // Rebinds the old row so that it loses its checked state.
        notifyItemChanged(previousSelectedPosition)
    }

    fun setWaiting(
        item: MoreItem,
        waiting: Boolean = true,
    ) {
        waitingMap[item] = waiting
        // Rebinds the row so that its holder can read isWaiting.
        notifyItemChanged(items.indexOf(item))
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): MoreItemViewHolder =
        when (viewType) {
            TYPE_TITLE -> TitleViewHolder(parent)
            TYPE_LINK -> LinkViewHolder(parent)
            TYPE_OPTIONS -> OptionsViewHolder(parent, configRepository, preferencesDataStore)
            TYPE_SWITCH -> SwitchViewHolder(parent, preferencesDataStore)
            TYPE_PERSONALISATION -> PersonalisationHolder(parent, preferencesViewModel)
            TYPE_TEXT_ITEM -> TextItemHolder(parent)
            // On tablets, buttons use the action row layout instead of a button.
            TYPE_BUTTON ->
                if (parent.context.isTablet) {
                    ActionItemHolder(parent)
                } else {
                    ButtonViewHolder(parent)
                }
            TYPE_RADIO_GROUP -> RadioGroupHolder(parent, preferencesDataStore)
            else -> ActionItemHolder(parent)
        }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(
        holder: MoreItemViewHolder,
        position: Int,
    ) {
        // The listener, auth state and checkable flag are set before bind, so that bind and the
        // colour helpers see the current values.
        val item = items[position]
        holder.itemClickListener = this.onItemClick
        holder.authState = authState
        holder.checkable = isRoot
        // The item is stored as the view tag so that code holding only the view can recover it.
        holder.itemView.tag = item
        holder.bind(item, bindingContext)

        if (supportsCheckable(holder)) {
            (holder.itemView as? Checkable)?.isChecked = position == selectedPosition
        }
    }

    /**
     * A widget becomes a personalisation row when its action is a personalisation action or its
     * key is "preferences". Any other item uses the hash of its type string. A hash that matches
     * no constant falls back to ActionItemHolder.
     */
    override fun getItemViewType(position: Int): Int =
        when {
            items[position].type == "widget" &&
                (
                    items[position].action is OnePersonalisationPreferenceAction ||
                        items[position].key == ITEM_TYPE_PREFERENCES
                ) -> TYPE_PERSONALISATION

            else -> items[position].type.hashCode()
        }

    override fun getItemCount(): Int = items.size

    /**
     * Tied to position, so stable ids do not follow items that move.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    companion object {
        const val ITEM_TYPE_PREFERENCES = "preferences"

        // View types are the hash codes of the item type names
        const val TYPE_TITLE = -1221270899
        const val TYPE_LINK = 246938863
        const val TYPE_RADIO_GROUP = 1039200330
        const val TYPE_OPTIONS = -1180138506
        const val TYPE_SWITCH = 1536861091
        const val TYPE_BUTTON = -1377687758
        const val TYPE_TEXT_ITEM = -951532658
        const val TYPE_PERSONALISATION = 1844501012
    }
}
