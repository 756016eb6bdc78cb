/*
 * Keeps the checked values in the adapter, not in the rows, so each bind reads a row's state back
 * from that set and recycled views show the right state. setItems replaces the items and the
 * selection and redraws every row, and the owner reads the result through selectedItems after
 * onItemClick.
 */
package adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.CheckedTextBinding
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.personalisation.MultiSelectItem

/**
 * The items of a multi-select preferences component as checkable rows. A click toggles the row
 * and calls onItemClick.
 */
class ItemAdapter(private val onItemClick: () -> Unit) : RecyclerView.Adapter<ItemAdapter.Holder>() {
    private var items: List<MultiSelectItem> = emptyList()
    /**
     * Insertion-ordered, so newly checked values go last and the values passed to setItems keep
     * their order.
     */
    private val selected = linkedSetOf<String>()

    fun setItems(items: List<MultiSelectItem>, selected: Set<String>) {
        this.items = items
        this.selected.clear()
        this.selected.addAll(selected)
        notifyDataSetChanged()
    }

    /** The values of the checked items, in the order they were checked. */
    fun selectedItems(): List<String> = selected.toList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(CheckedTextBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.binding.checkedItem.run {
            text = GlobalBindingContext.current.tr(item.label)
            isChecked = item.value in selected
            setOnClickListener {
                // remove returns false only when the value was not checked, so this one line
                // toggles: with {a}, tapping b gives {a, b} and tapping a gives {b}.
                if (!selected.remove(item.value)) selected.add(item.value)
                isChecked = item.value in selected
                onItemClick()
            }
        }
    }

    class Holder(val binding: CheckedTextBinding) : RecyclerView.ViewHolder(binding.root)
}
