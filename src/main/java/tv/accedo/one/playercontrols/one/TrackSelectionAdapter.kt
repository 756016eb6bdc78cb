/*
 * Shows track formats as a list of rows and keeps the chosen index in a LiveData that callers
 * observe. A row click or a direct selectPosition call stores the index and rebinds the old and
 * new rows, so each row's selected state follows the LiveData. The colour state lists are built
 * once in init and shared by every row.
 */
package tv.accedo.one.playercontrols.one

import tv.accedo.one.app.R
import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import app.logging.Logger
import tv.accedo.one.core.plugins.interfaces.VideoPlayer.TrackFormat
import app.util.getColorWithOpacity
import app.util.getThemeColor
import androidx.core.widget.TextViewCompat

class TrackSelectionAdapter(
    context: Context,
    trackList: List<TrackFormat>
) : RecyclerView.Adapter<TrackSelectionAdapter.TrackViewHolder>() {
    private val trackFormats: List<TrackFormat> = trackList
    /**
     * Starts without a value, so no row is selected until selectPosition runs.
     */
    private val _selectedPosition = MutableLiveData<Int>()
    val selectedPosition: LiveData<Int> = _selectedPosition

    private val textColors: ColorStateList
    private val backgroundTint: ColorStateList

    init {
        // ColorStateList uses the first entry that matches, so focused wins over selected and the
        // empty set is the default. A row that is both focused and selected gets onPrimary.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_focused),
            intArrayOf(android.R.attr.state_selected),
            intArrayOf()
        )

        textColors = ColorStateList(
            states, intArrayOf(
                context.getThemeColor(R.color.onPrimary),
                context.getThemeColor(R.color.primary),
                context.getColorWithOpacity(R.color.primary, 0.7f)
            )
        )

        // The background only tells focused apart from all other states.
        backgroundTint = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()), intArrayOf(
                context.getThemeColor(R.color.surfaceVariant),
                context.getColorWithOpacity(R.color.primary, 0.05f)
            )
        )
    }

    /**
     * An index outside the list throws, as List.get does.
     */
    fun getTrackFormat(position: Int): TrackFormat = trackFormats[position]

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): TrackViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.track_item, parent, false)
        val viewHolder = TrackViewHolder(itemView)
        viewHolder.itemView.backgroundTintList = backgroundTint
        // Text and drawable tints apply only when the inflated root is an AppCompatTextView; the
        // background tint applies to any root.
        if (itemView is AppCompatTextView) {
            itemView.setTextColor(textColors)
            TextViewCompat.setCompoundDrawableTintList(itemView, textColors)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: TrackViewHolder, position: Int) {
        val itemView = holder.itemView
        // The selected state is recomputed from the LiveData on every bind, which is why
        // selectPosition notifies the rows it changes.
        itemView.isSelected = selectedPosition.value == position
        // The listener captures the position at bind time.
        itemView.setOnClickListener { selectPosition(position) }
        if (itemView is TextView) itemView.text = getTrackFormat(position).displayText
    }

    override fun getItemCount(): Int = trackFormats.size

    fun selectPosition(position: Int) {
        // An out-of-range index is logged and leaves the selection unchanged.
        if (position >= trackFormats.size || position < 0) {
            Logger.error("Selected position is incorrect: $position, while track list size: ${trackFormats.size}")
            return
        }

        val previousPosition = selectedPosition.value
        // setValue updates the value at once and must run on the main thread.
        _selectedPosition.value = position

        // On the first selection there is no previous row. Selecting the same index again notifies
        // that row twice.
        if (previousPosition != null) {
            notifyItemChanged(previousPosition)
        }
        notifyItemChanged(position)
    }

    class TrackViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
