/*
 * Holds the inflated tile binding for one channel in ChannelAdapter.
 */
package ui.schedule

import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.TileFrameBinding

class ChannelViewHolder(val binding: TileFrameBinding) : RecyclerView.ViewHolder(binding.root)
