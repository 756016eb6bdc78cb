/*
 * Lists the schedule's programs in a RecyclerView, showing each program's title, subtitle and
 * start text. The program running at the network time also gets an on-air marker and a progress
 * bar. Tapping a row fades in its description panel and collapses any other expanded row, and the
 * play icon forwards to the play-now listener. Attaching to a RecyclerView stores the view for
 * scrolling and starts the ScheduleRefresher ticking; detaching stops the ticking again. setItems
 * replaces the whole list and clears any expansion.
 */
package ui.schedule

import tv.accedo.one.app.R
import javax.inject.Provider
import androidx.core.graphics.ColorUtils
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.ItemProgressBinding
import app.util.getLayoutInflater
import app.util.isOnAir
import epg.schedule.ScheduleRefresher
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.config.Schedule
import tv.accedo.one.core.model.content.ContentItem
import ui.style.resolveColor
import ui.style.resolveColorWithOpacity

class ScheduleAdapter(
    private val properties: Schedule.Properties,
    private val bindingContext: BindingContext,
    private val playNowClickListener: PlayNowClickListener,
    private val networkTimeProvider: Provider<Long>
) : RecyclerView.Adapter<ScheduleViewHolder>() {

    interface PlayNowClickListener {
        fun onPlayNowClick()
    }

    private fun onPlayNowClick(unused: View) {
        playNowClickListener.onPlayNowClick()
    }

    private var recyclerView: RecyclerView? = null
    /**
     * Built with this adapter and the clock provider; the attach and detach callbacks below start
     * and stop its ticking.
     */
    private val nowPlayingTimer = ScheduleRefresher(this, networkTimeProvider)

    private var items: List<ContentItem> = listOf()
    val currentItems: List<ContentItem> get() = items

    /**
     * Position of the row whose details panel is open, or -1 when no row is open.
     */
    private var expandedPosition: Int = -1

    /**
     * Stable ids come from getItemId, so RecyclerView can match rows across the full refresh that
     * setItems triggers.
     */
    init {
        setHasStableIds(true)
    }

    /**
     * Clicking the expanded row collapses it, and clicking any other row moves the expansion
     * there. Both the old and new positions are notified with a non-null payload, so the default
     * item animator rebinds the existing holder rather than cross-fading a copy. That is what lets
     * onBindViewHolder fade the panel in only once.
     */
    private fun onItemClick(holder: ScheduleViewHolder, unused: View) {
        val position = holder.bindingAdapterPosition
        val previousExpandedPosition = expandedPosition
        expandedPosition = if (expandedPosition == position) -1 else position
        notifyItemChanged(previousExpandedPosition, Unit)
        notifyItemChanged(expandedPosition, Unit)
        recyclerView?.smoothScrollToPosition(position)

    }

    override fun onBindViewHolder(holder: ScheduleViewHolder, position: Int) {
        val binding = holder.binding

        val entry = currentItems[position]
        val title = entry["scheduleTitle"]?.toString().orEmpty()
        val subtitle = entry["scheduleSubtitle"]?.toString().orEmpty()
        val startsAt = entry["scheduleStartsAt"]?.toString().orEmpty()
        val programStartsAt = entry.scheduleStartsAtEpoch
        val programEndsAt = entry.scheduleEndsAtEpoch
        // The time is read once per bind, so the on-air check and the progress use the same
        // instant.
        val now = networkTimeProvider.get()
        val isOnAir = entry.isOnAir(now)
        binding.caption.text = title

        // Without a subtitle the title may take two lines; with one, the title and subtitle get
        // one line each.
        if (subtitle.isBlank()) {
            binding.statusText.visibility = View.GONE
            binding.caption.maxLines = 2
        } else {
            binding.statusText.text = subtitle
            binding.statusText.visibility = View.VISIBLE
            binding.caption.maxLines = 1
        }

        if (expandedPosition == position) {
            // The fade runs only when the panel is not already showing, so repeated rebinds of the
            // expanded row don't restart it.
            if (binding.detailsPanel.visibility != View.VISIBLE) {
                val context = bindingContext.withElement(entry)
                // A description already stored on the entry takes priority. Otherwise it is
                // evaluated from the properties and written back into the entry for later binds.
                val description = entry.get("scheduleDescription") ?: context.evaluate(properties.scheduleDescription)
                entry.put("scheduleDescription", description)
                binding.title.text = entry["scheduleDescription"]?.toString()

                binding.detailsPanel.alpha = 0f
                binding.detailsPanel.visibility = View.VISIBLE
                binding.detailsPanel.animate()
                    .setDuration(300)
                    .alpha(1f)
            }
        }

        // Cancelling any running fade before hiding the panel stops a recycled holder from
        // finishing an animation that belonged to another row.
        if (expandedPosition != position) {
            binding.detailsPanel.animate().cancel()
            binding.detailsPanel.visibility = View.GONE
        }

        binding.durationText.text = startsAt
        // INVISIBLE rather than GONE keeps the layout space of the on-now label, the divider and
        // the play icon on rows that are not on air.
        val visibility = if (isOnAir) View.VISIBLE else View.INVISIBLE
        binding.subtitle.visibility = visibility
        binding.endDivider.visibility = visibility
        binding.icon.visibility = visibility

        val label2Alpha = if (isOnAir) {
            1f
        } else {
            // not currently on air
            0.7f
        }

        binding.durationText.alpha = label2Alpha

        // The bar's max is the program length and its progress is the elapsed time, both taken
        // from the epoch fields and the same clock. For a program running from 1000 to 4600 with
        // now at 2800, max is 3600 and progress is 1800, so the bar is half full.
        val progressBar = binding.progressBar
        if (isOnAir) {
            progressBar.max = (programEndsAt - programStartsAt).toInt()
            val progress = (now - programStartsAt)
            progressBar.progress = progress.toInt()
            progressBar.visibility = View.VISIBLE
        } else {
            progressBar.visibility = View.GONE
        }

        // The last row gets no bottom divider.
        binding.divider.visibility = when (position == itemCount - 1) {
            true -> View.GONE
            false -> View.VISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduleViewHolder {
        val context = parent.context
        val binding = ItemProgressBinding.inflate(context.getLayoutInflater(), parent, false)
        val holder = ScheduleViewHolder(binding)

        val primaryTextColor = holder.resolveColor(R.color.atv_primary_button_text_color)
        binding.durationText.setTextColor(primaryTextColor)
        binding.caption.setTextColor(primaryTextColor)
        binding.title.setTextColor(primaryTextColor)

        // The text color at alpha 25 out of 255 gives a faint tint for the dividers and the
        // details panel.
        val dividerColor = ColorUtils.setAlphaComponent(primaryTextColor, 25)
        binding.endDivider.setBackgroundColor(dividerColor)
        binding.detailsPanel.setBackgroundColor(dividerColor)
        binding.divider.setBackgroundColor(dividerColor)

        val secondaryTextColor =  holder.resolveColor(R.color.atv_primary_button_text_color)
        binding.subtitle.setTextColor(secondaryTextColor)
        binding.statusText.setTextColor(secondaryTextColor)

        val progressTintColor = holder.resolveColor(R.color.atv_primary_button_active_color)
        binding.progressBar.progressTintList = ColorStateList.valueOf(progressTintColor)

        val progressBackgroundColor = holder.resolveColorWithOpacity(R.color.atv_primary_button_background_color, 0.1f)
        binding.progressBar.setBackgroundColor(progressBackgroundColor)

        // The on-now label text never changes, so it is set once per holder, and binding only
        // toggles its visibility.
        binding.subtitle.text = bindingContext.tr("programlist.onNow")
        // Listeners are attached once per holder. onItemClick reads the holder's position at click
        // time, so it stays correct after the holder is recycled.
        binding.icon.setOnClickListener(::onPlayNowClick)
        holder.itemView.setOnClickListener {
            onItemClick(holder, it)
        }

        return holder
    }

    fun setItems(newSchedule: List<ContentItem>) {
        items = newSchedule
        expandedPosition = -1
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = currentItems.size

    /**
     * Uses the hash of the item id, falling back to the position when the id is null or the
     * position is out of range.
     */
    override fun getItemId(position: Int): Long {
        val guideItem = items.getOrNull(position) ?: return position.toLong()
        return (guideItem.id?.hashCode() ?: position).toLong()
    }

    /**
     * Keeps the RecyclerView for smoothScrollToPosition in onItemClick.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        nowPlayingTimer.startTicking()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        nowPlayingTimer.stopTicking()
        this.recyclerView = null
    }
}
