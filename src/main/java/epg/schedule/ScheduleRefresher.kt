/*
 * Drives a one-second loop on the main looper that rebinds every schedule row that is on air now
 * or was on air at the previous tick. After each refresh it reports the first previous and first
 * current on-air item, with their indices, to onChangeListener. The schedule extension reads the
 * list from the two supported adapter types. startTicking runs a tick at once and keeps the loop
 * going until stopTicking removes it.
 */
package epg.schedule

import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import app.util.isOnAir
import tv.accedo.one.core.model.content.ContentItem
import javax.inject.Provider

class ScheduleRefresher(
    private val adapter: RecyclerView.Adapter<*>,
    private val networkTimeProvider: Provider<Long>,
) {
    // Schedule items of the supported adapter types
    val RecyclerView.Adapter<*>.schedule: List<ContentItem>
        get() =
            when (this) {
                is ScheduleAdapter -> schedules
                is ui.schedule.ScheduleAdapter -> currentItems
                else -> emptyList()
            }

    private val mainHandler = Handler(Looper.getMainLooper())

    private val ticker =
        object : Runnable {
            override fun run() {
                notifyChangedItems()
                // Each run schedules the next one a second later, which keeps the loop alive until
                // stopTicking.
                mainHandler.postDelayed(this, 1000L)
            }
        }

    private var previousItems = setOf<ContentItem>()

    fun notifyChangedItems() {
        val modeledItems = adapter.schedule
        val currentOnAirItems = modeledItems.filter { it.isOnAir(networkTimeProvider.get()) }.toSet()
        val prevOnAirItems = previousItems

        // Refresh every item that is or was on air
        (currentOnAirItems + prevOnAirItems)
            .forEach {
                // Items no longer in the list give -1 and are skipped.
                val index = adapter.schedule.indexOf(it)
                if (index != -1) {
                    adapter.notifyItemChanged(index, Unit)
                }
            }

        // toSet keeps list order, so this is the earliest on-air item in the list.
        val previousItem = prevOnAirItems.firstOrNull()
        val previousIndex =
            previousItem?.let {
                adapter.schedule.indexOf(it)
            } ?: -1

        val currentItem = currentOnAirItems.firstOrNull()
        val currentIndex =
            currentItem?.let {
                adapter.schedule.indexOf(it)
            } ?: -1

        // Remember the current on-air items for the next tick
        previousItems = currentOnAirItems

        onChangeListener?.invoke(
            previousItem,
            previousIndex,
            currentItem,
            currentIndex,
        )
    }

    var onChangeListener: (
        (
            previousItem: ContentItem?,
            previousIndex: Int,
            currentItem: ContentItem?,
            currentIndex: Int,
        ) -> Unit
    )? = null

    fun startTicking() {
        // Pending callbacks are cleared first, so repeated starts do not run parallel loops.
        mainHandler.removeCallbacks(ticker)
        ticker.run()
    }

    fun stopTicking() {
        mainHandler.removeCallbacks(ticker)
    }
}
