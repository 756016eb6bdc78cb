/*
 * Shows purchasable packages in a RecyclerView and picks a row layout for each item: a
 * subscription layout, a one-time purchase layout, or a blank view for anything else. setItems
 * replaces the whole list and refreshes it. The base bind sizes each row to 80% of the
 * RecyclerView's width. On TV devices only, it also wires focus styling and forwards focus and
 * click events, with the row's position, to the optional listeners. Subclass holders call the base
 * bind first and then fill their text from the package's SKU details.
 */
package seltalia

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.InfoRowAltBinding
import app.ui.binding.InfoRowBinding
import app.ui.binding.SingleViewBinding
import app.util.toPriceText as buildPurchasePriceText
import app.util.dpToPxInt
import app.util.isTvDevice
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.plugins.interfaces.IapPlugin
import ui.style.clipToRoundedOutline

class OnePackageAdapter(private val recyclerView: RecyclerView) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object

    /**
     * Adapter-owned copy: setItems clears and refills it rather than keeping the caller's list.
     */
    private val items = ArrayList<PackageItem>()

    /**
     * Receives the adapter position and the clicked view; it is only attached to rows on TV
     * devices, in bind.
     */
    var clickListener: ((Int, View) -> Unit)? = null

    var focusListener: ((Int, View, Boolean) -> Unit)? = null

    fun getItem(index: Int) = items.getOrNull(index)

    fun setItems(items: List<PackageItem>) {
        this.items.clear()
        this.items.addAll(items)
        // Redraws every row, since there is no per-item diff.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    /**
     * These codes must match onCreateViewHolder: 1 is a subscription, 2 is a one-time purchase,
     * and 0 is any other item, such as EmptyPackageItem.
     */
    override fun getItemViewType(position: Int): Int {
        return when (val item = items[position]) {
            is OnePackageItem -> when (val onePackage = item.onePackage) {
                is IapPlugin.SubscriptionPackage -> 1
                is IapPlugin.OneTimePurchasePackage -> 2
            }

            else -> 0
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Empty items and the default holder have nothing to bind, so these casts quietly return.
        val item = items[position] as? OnePackageItem ?: return
        val packageViewHolder = holder as? PackageViewHolder ?: return
        packageViewHolder.bind(item.onePackage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> SubscriptionViewHolder(
                InfoRowAltBinding.inflate(LayoutInflater.from(parent.context)),
            )

            2 -> OneTimePurchaseViewHolder(
                InfoRowBinding.inflate(LayoutInflater.from(parent.context)),
            )

            else -> DefaultViewHolder(
                SingleViewBinding.inflate(LayoutInflater.from(parent.context)),
            )
        }
    }

    open inner class PackageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Focused rows grow to 105% around their centre, become fully opaque and lift by 5dp.
         * Unfocused rows return to normal size at 70% opacity.
         */
        fun applyFocusStyle(view: View, hasFocus: Boolean) {
            if (hasFocus) {
                view.alpha = 1f
                view.pivotX = view.measuredWidth / 2f
                view.pivotY = view.measuredHeight / 2f
                view.scaleX = 1.05f
                view.scaleY = 1.05f
                view.translationZ = view.context.dpToPxInt(5).toFloat()
            } else {
                view.alpha = 0.7f
                view.pivotX = view.measuredWidth / 2f
                view.pivotY = view.measuredHeight / 2f
                view.scaleX = 1f
                view.scaleY = 1f
                view.translationZ = 0f
            }
        }

        init {
            // Rounds each package row's outline once, when the holder is created.
            view.clipToRoundedOutline(30)
        }

        open fun bind(onePackage: IapPlugin.OnePackage) {
            // Rows take 80% of the RecyclerView's width and its full height; for a 1000px wide
            // list, each row is 800px wide.
            itemView.layoutParams = RecyclerView.LayoutParams(((recyclerView.width * 0.8f) / 1).toInt(), MATCH_PARENT)
            if (itemView.context.isTvDevice) {
                // Applies the style for the current focus state before the listener is attached,
                // so a reused holder looks right straight away.
                applyFocusStyle(itemView, itemView.isFocused)
                itemView.setOnFocusChangeListener { view, hasFocus ->
                    applyFocusStyle(view, hasFocus)
                    focusListener?.invoke(adapterPosition, view, hasFocus)
                }
                itemView.setOnClickListener { view ->
                    clickListener?.invoke(adapterPosition, view)
                }
            }
        }
    }

    inner class DefaultViewHolder(binding: SingleViewBinding) : RecyclerView.ViewHolder(binding.root)

    inner class SubscriptionViewHolder(private val binding: InfoRowAltBinding) : PackageViewHolder(binding.root) {
        /**
         * Translated once per holder and reused for every subscription that holder binds.
         */
        private val productTypeSubscription =
            GlobalBindingContext.translate("iap.productType.subscription")

        override fun bind(onePackage: IapPlugin.OnePackage) {
            super.bind(onePackage)
            // The summary shows formatted price text, while the value shows the raw price string.
            binding.summaryView.text = onePackage.skuDetails.buildPurchasePriceText()
            binding.valueView.text = onePackage.skuDetails.price
            binding.labelView.text = onePackage.skuDetails.description
            binding.hintView.text = productTypeSubscription
        }
    }

    inner class OneTimePurchaseViewHolder(private val binding: InfoRowBinding) : PackageViewHolder(binding.root) {
        override fun bind(onePackage: IapPlugin.OnePackage) {
            super.bind(onePackage)
            binding.summaryView.text = onePackage.skuDetails.title
            binding.valueView.text = onePackage.skuDetails.price
            binding.labelView.text = onePackage.skuDetails.description
            // Types other than entitlement and consumable get an empty hint.
            binding.hintView.text = when (onePackage.type) {
                IapPlugin.OnePackage.Type.ENTITLEMENT ->
                    GlobalBindingContext.translate("iap.productType.entitlement")
                IapPlugin.OnePackage.Type.CONSUMABLE ->
                    GlobalBindingContext.translate("iap.productType.consumable")
                else -> ""
            }
        }
    }
}
