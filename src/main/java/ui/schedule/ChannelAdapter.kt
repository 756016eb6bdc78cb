/*
 * Supplies channel tiles to a RecyclerView and can repeat the channel list many times so that the
 * list seems to wrap around. Each virtual position maps back to a real channel by modulo. Each
 * tile loads its image by URL; if that fails, the tile shows a theme color and the channel title
 * instead. A click marks the tile as selected and then reports the real channel index to the
 * listener. The item count comes from the stored channels, so nothing shows until setItems has
 * been called.
 */
package ui.schedule

import tv.accedo.one.app.R
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.TileFrameBinding
import app.util.getImageUrl
import app.util.getLayoutInflater
import app.util.getViewThemeColor
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.config.Schedule
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.resource.ResourceLoader
import ui.style.resolveColor
import ui.style.setCornerRadius

class ChannelAdapter(
    private val properties: Schedule.Properties,
    private val bindingContext: BindingContext,
    private val channelClickListener: ChannelClickListener,
) : RecyclerView.Adapter<ChannelViewHolder>() {

    private val items = ArrayList<ContentItem>()
    private var selectedPosition = -1
    /**
     * With repeating on, the list holds 5000 copies of the channels; with it off, it holds exactly
     * one copy.
     */
    private val repeatFactor = if (properties.channelsRepeat) 5000 else 1

    /**
     * This is the middle of the virtual list and a multiple of the channel count, so it maps to
     * real index 0. For 8 channels with repeating on, itemCount is 40000, this value is 20000, and
     * 20000 % 8 = 0.
     */
    val initialPosition: Int get() {
        return items.size * (repeatFactor / 2)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        // An empty list gives itemCount 0, so binding never runs while the size is zero.
        val realPosition = position % items.size
        val entry = items[realPosition]
        val context = bindingContext.withElement(entry)

        // This compares against the virtual position, so only the clicked copy of a repeated
        // channel is highlighted.
        holder.itemView.isActivated = selectedPosition == position

        val binding = holder.binding

        binding.caption.text = ""
        val imageUrl = context.getImageUrl(properties.channelImage)
        // The icon's tag holds the URL of the last image that loaded successfully. The tag is
        // cleared before each load, so a failed or pending load is tried again on the next bind.
        if (binding.icon.tag != imageUrl) {
            binding.icon.tag = null
            // On failure the icon shows the active button color, and the caption, emptied above,
            // shows the channel title.
            ResourceLoader.loadImage(
                view = binding.icon,
                url = imageUrl,
                crop = true,
                onSuccess = { binding.icon.tag = imageUrl },
                onError = {
                    val backgroundColor =
                        binding.root.getViewThemeColor(R.color.atv_primary_button_active_color)
                    binding.icon.setImageDrawable(ColorDrawable(backgroundColor))
                    binding.caption.text =
                        context.evaluate(properties.channelTitle)
                }
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val context = parent.context
        val binding = TileFrameBinding.inflate(context.getLayoutInflater(), parent, false)
        val holder = ChannelViewHolder(binding)

        holder.binding.root.setCornerRadius(properties.channelCornerRadius)

        val textColor =
            holder.resolveColor(R.color.atv_primary_button_active_text_color)
        holder.binding.caption.setTextColor(textColor)

        // Selection uses the virtual position, while the listener receives the real channel index.
        holder.binding.root.setOnClickListener { view ->
            setSelected(holder.bindingAdapterPosition)
            channelClickListener.onChannelClick(
                view,
                holder.bindingAdapterPosition % items.size
            )
        }
        return holder
    }

    fun setItems(newItems: List<ContentItem>): ChannelAdapter {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
        return this
    }

    /**
     * Both the previously selected position and the new one are refreshed, so only one tile stays
     * activated.
     */
    fun setSelected(position: Int) {
        notifyItemChanged(selectedPosition)
        selectedPosition = position
        notifyItemChanged(selectedPosition)
    }

    interface ChannelClickListener {
        fun onChannelClick(view: View, adapterPosition: Int)
    }

    override fun getItemCount(): Int = items.size * repeatFactor
}
