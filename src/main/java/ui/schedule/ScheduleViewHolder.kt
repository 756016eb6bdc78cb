/*
 * Holds the inflated program row binding for one entry in ScheduleAdapter.
 */
package ui.schedule

import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.ItemProgressBinding

class ScheduleViewHolder(val binding: ItemProgressBinding) : RecyclerView.ViewHolder(binding.root)
