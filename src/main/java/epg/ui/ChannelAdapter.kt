/*
 * Shows a row of channels, each as a logo that falls back to the channel title, and dims every
 * channel except the selected one. Assigning items or selectedChannelId rebinds every row. A click
 * first records the channel as selected and then hands it to onItemClickListener. Logos are loaded
 * through ResourceLoader, and a view tag on each image records the URL that loaded successfully,
 * so that rebinding the same URL skips the load.
 */
package epg.ui

import tv.accedo.one.app.R
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.extensions.setTextColorRes
import app.ui.binding.ImageTextBinding2
import app.util.getLayoutInflater
import app.util.setBackgroundColorRes
import tv.accedo.one.app.epg.EpgRules
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.resource.ResourceLoader

class ChannelAdapter(
    private val channelRules: EpgRules.ChannelRules
) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

    /**
     * Assigning a new list rebinds every row through notifyDataSetChanged.
     */
    var items = emptyList<ContentItem>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var onItemClickListener: ((ContentItem) -> Unit)? = null

    /**
     * Total item width, expects all items are of the same width
     */
    var itemWidth = 0

    /**
     * A change rebinds every row, so both the old and the new selection get their alpha updated.
     */
    var selectedChannelId: String = ""
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * The selection is stored before the listener runs, so the rows are already marked for redraw
     * with the new selection when the listener is called.
     */
    private fun onChannelClick(channel: ContentItem) {
        selectedChannelId = channel.id
        onItemClickListener?.invoke(channel)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val item = items[position]
        // A missing channelImageUrl becomes an empty URL and goes through the same tag check and
        // load as any other URL.
        val url = item["channelImageUrl"]?.toString() ?: ""

        // Only the row whose id equals selectedChannelId is fully opaque. For example, three
        // channels with the second one selected give alphas of 0.3, 1 and 0.3.
        val alpha = if (selectedChannelId == item.id) 1f else 0.3f

        with(holder.binding) {
            root.setBackgroundColorRes(channelRules.backgroundColor)
            // With the default itemWidth of 0, rows get zero width until a width is assigned.
            root.layoutParams.width = itemWidth
            root.setOnClickListener {
                onChannelClick(item)
            }
            menuItemTxt.setTextColorRes(R.color.page_foreground)
            // The tag holds the URL already loaded, so the logo is not reloaded on rebind
            if (menuItemImg.getTag(R.id.coil_image_url) != url) {
                with(ResourceLoader) {
                    menuItemImg.loadImage(
                        url = url,
                        placeholder = null,
                        onSuccess = {
                            menuItemTxt.text = ""
                            menuItemImg.visibility = View.VISIBLE
                            menuItemImg.setTag(R.id.coil_image_url, url)
                        },
                        onError = {
                            menuItemImg.visibility = View.GONE
                            menuItemImg.setTag(R.id.coil_image_url, null)
                            menuItemTxt.text = item["channelTitle"]?.toString()
                        }
                    )
                }
            }

            // Alpha is applied on every bind, even when the image load is skipped, so the
            // selection highlight stays current on recycled rows.
            menuItemImg.alpha = alpha
            menuItemTxt.alpha = alpha
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ChannelViewHolder = ChannelViewHolder(parent = parent)

    override fun getItemCount() = items.size

    /**
     * The binding is inflated against the parent without attaching to it, and RecyclerView
     * attaches the root itself.
     */
    class ChannelViewHolder(
        parent: ViewGroup,
        val binding: ImageTextBinding2 = ImageTextBinding2.inflate(parent.context.getLayoutInflater(), parent, false)
    ) : RecyclerView.ViewHolder(binding.root)
}
