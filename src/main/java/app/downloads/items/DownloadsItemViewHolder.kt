/*
 * Renders one downloads list row, either for a grouped collection of downloads (such as a show's
 * episodes) or for a single download. bindCollection sums up the states of all the collection's
 * items and navigates to a detail destination on tap. bindDownload shows that download's state,
 * size, duration, expiry and playback progress, and hands its action button to
 * DownloadActionDelegate. Both bind methods cancel any pending progressJob because the holder is
 * reused for different rows. Both also set selected, which isSwipeable reports, so collection rows
 * are not swipeable but single downloads are. Expired or failed states dim the image and progress
 * text and turn the period line to the error color.
 */
package app.downloads.items

import android.content.res.ColorStateList
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import androidx.navigation.NavController
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.navigation.createTransitionAnimations
import app.recycler.SwipeActionCallback
import viewfactory.ViewFactory
import app.ui.binding.CardItemBinding2
import app.user2.UserDataStore
import app.util.getLayoutInflater
import downloads.args.DownloadsFragmentArgs
import dynamicui.components.DownloadActionDelegate
import tv.accedo.one.app.R
import tv.accedo.one.app.downloads.DownloadsFragment
import tv.accedo.one.app.downloads.views.DownloadViewHolder
import tv.accedo.one.core.databinding.GlobalBindingContext
import app.binding.BindingContexts
import tv.accedo.one.core.model.config.OfflineConfig
import tv.accedo.one.core.plugins.interfaces.DownloadManager
import tv.accedo.one.core.plugins.interfaces.DownloadManager.DownloadState
import tv.accedo.one.core.resource.ResourceLoader
import ui.style.findLifecycleOwner
import ui.style.resolveColor
import ui.style.resolveColorWithOpacity
import ui.style.setRippleColor
import app.util.getDrawableSafe

class DownloadsItemViewHolder(
        private val parentView: ViewGroup,
        private val offlineConfig: OfflineConfig,
        private val userDataStore: UserDataStore,
        private val downloadManager: DownloadManager,
        actionListener: ViewFactory.ActionListener,
        private val navController: NavController,
        private val binding: CardItemBinding2 = CardItemBinding2.inflate(parentView.context.getLayoutInflater(),
                parentView, false)
) : DownloadViewHolder(binding.root), SwipeActionCallback.Swipeable {

    /**
     * Supplies the state icon and the click handling for single-download rows.
     */
    private val downloadActions = DownloadActionDelegate(parentView.context, downloadManager, userDataStore, actionListener, true, R.color.secondary)
    /**
     * Holds the coroutine that loads playback progress; it is cancelled on every bind so a late
     * result for a previous item cannot write into this reused row.
     */
    private var progressJob: Job? = null

    /**
     * Colors that do not depend on bound data are applied once here, with the progress track set
     * to 20% opacity of the primary color.
     */
    init {
        val brightColor = resolveColor(R.color.secondary)

        binding.cardTitle.setTextColor(brightColor)
        binding.txtTitle.setTextColor(brightColor)
        binding.txtPeriod.setTextColor(brightColor)

        binding.cardIcon.imageTintList = ColorStateList.valueOf(brightColor)

        binding.ivActionIcon.setImageDrawable(binding.root.context.getDrawableSafe("play_1"))
        binding.ivActionIcon.imageTintList = ColorStateList.valueOf(resolveColor(R.color.primary))

        binding.progressBar.progressTintList = ColorStateList.valueOf(resolveColor(R.color.primary))
        binding.progressBar.progressBackgroundTintList = ColorStateList.valueOf(resolveColorWithOpacity(R.color.primary, 0.20f))

        binding.btnAction.setBackgroundColor(resolveColor(R.color.surface2))
        binding.root.setRippleColor(R.color.secondary, 0.2f)
    }

    override fun bindCollection(oneDownloadCollection: DownloadsFragment.OneDownloadCollection) {
        val bindingContext = GlobalBindingContext.withElement(oneDownloadCollection.contentItem)

        val id = oneDownloadCollection.id
        // The title falls back from the collection's own content item to the first download's
        // tvShowTitle, then to an empty string when neither exists.
        val title = oneDownloadCollection.contentItem?.title
                ?: oneDownloadCollection.downloads.firstOrNull()?.metadata?.contentItem?.tvShowTitle
                ?: ""

        val items = oneDownloadCollection.downloads
        // Each flag is computed independently; the when blocks below decide which one wins.
        val hasExpiredItems = items.any { it.state == DownloadState.EXPIRED }
        val hasFailedItems = items.any { it.state == DownloadState.FAILED }
        val hasPendingItems = items.any {
            it.state == DownloadState.INITIALIZING || it.state == DownloadState.QUEUED
        }
        val hasDownloading = items.any { it.state == DownloadState.DOWNLOADING }
        val hasPaused = items.any { it.state == DownloadState.PAUSED }

        // Collection rows show neither playback progress nor the play icon, so both are hidden in
        // case this holder last showed a single download.
        progressJob?.cancel()
        binding.progressBar.visibility = View.GONE
        binding.ivActionIcon.visibility = View.GONE

        binding.cardTitle.text = title
        // Priority is downloading, then paused, then pending, so one episode downloading and one
        // paused shows the downloading text. Otherwise it shows a size summary: three items of
        // 100,000,000 bytes each give a short format of 300,000,000 bytes, followed by "3" and the
        // episode word translated with count 3.
        binding.txtTitle.text = when {
            hasDownloading -> bindingContext.tr("downloads.state.downloading")
            hasPaused -> bindingContext.tr("downloads.state.paused")
            hasPendingItems -> bindingContext.tr("downloads.state.queued")
            else -> {
                val byteCount = items.sumOf { it.size }
                val byteFormat = Formatter.formatShortFileSize(binding.root.context, byteCount)
                val episodes = items.size
                val episodesFormat = "$episodes ${bindingContext.tr("metadata.episode", count = episodes)}"
                "$byteFormat • $episodesFormat"
            }
        }

        // Expired takes precedence over failed when both occur.
        binding.txtPeriod.text = when {
            hasExpiredItems -> bindingContext.tr("downloads.state.expired")
            hasFailedItems -> bindingContext.tr("downloads.state.failed")
            else -> ""
        }

        binding.txtPeriod.setTextColor(resolveColor(if (hasExpiredItems || hasFailedItems)
            R.color.error else R.color.secondary))

        binding.cardIcon.setImageDrawable(binding.root.context.getDrawableSafe("arrow_right"))
        // The image is keyed by the collection id rather than by a content item id.
        ResourceLoader.loadImage(binding.cardMenu, oneDownloadCollection.id)

        binding.applyAlpha(if (hasExpiredItems || hasFailedItems) 0.5f else 1f)

        // The listener is replaced on every bind so it captures this collection's id and title.
        binding.btnAction.setOnClickListener {
            navController.navigate(
                    R.id.action_navigation_downloads_to_navigation_downloads_detail,
                    DownloadsFragmentArgs(id, title).toBundle(),
                    binding.root.context.createTransitionAnimations())
        }

        selected = false
    }

    override fun bindDownload(oneDownload: DownloadManager.OneDownload) {
        val descriptor = oneDownload.metadata
        val item = descriptor.contentItem

        // Adds a "download" dictionary whose expiresAt is the already formatted expiry string, so
        // translations such as downloads.expiresOn can refer to it.
        val bindingContext = GlobalBindingContext.withElement(item)
                .withElement(BindingContexts.createDictionary("download", mapOf("expiresAt" to formatExpiry(oneDownload))))

        ResourceLoader.loadImage(binding.cardMenu, item.id)

        // Only reset the progress bar when binding a different item
        if (binding.root.tag != item.id) {
            // The tag keeps the last bound item id, so rebinding the same item keeps the current
            // bar visible while fresh progress loads.
            binding.progressBar.visibility = View.GONE
            binding.root.tag = item.id
        }

        // Always update progress
        progressJob?.cancel()
        // If no lifecycle owner is found, no job starts and the bar keeps its current state. A
        // missing progress counts as 0, and the bar appears only above 0.
        progressJob = parentView.findLifecycleOwner()?.launch {
            val playbackProgress = userDataStore.getPlaybackProgress(item.id)
            binding.progressBar.progress = playbackProgress?.percentage ?: 0
            binding.progressBar.visibility = if (binding.progressBar.progress > 0) View.VISIBLE else View.GONE
        }
        binding.ivActionIcon.visibility = if (oneDownload.state == DownloadState.DOWNLOADED) View.VISIBLE else View.GONE


        // Episodes are prefixed with their number; episode 4 titled "Pilot" becomes "4. Pilot".
        binding.cardTitle.text = if (item.subtype == "TV_SHOW_EPISODE")
            "${item.episodeNumber}. ${item.title}"
        else
            item.title

        val durationFormat = offlineConfig.properties.durationFormat
        // Finished states show the size plus the duration evaluated from durationFormat, for
        // example "1.2 GB • 45 min", or the size alone when the duration is blank.
        binding.txtTitle.text = when (oneDownload.state) {
            DownloadState.INITIALIZING -> bindingContext.tr("downloads.state.initializing")
            DownloadState.QUEUED -> bindingContext.tr("downloads.state.queued")
            DownloadState.DOWNLOADING -> bindingContext.tr("downloads.state.downloading")
            DownloadState.PAUSED -> bindingContext.tr("downloads.state.paused")
            DownloadState.DOWNLOADED, DownloadState.EXPIRED, DownloadState.FAILED -> {
                val duration = bindingContext.evaluate(durationFormat)
                val byteFormat = Formatter.formatShortFileSize(binding.root.context, oneDownload.size)
                if (duration.isNotBlank()) "$byteFormat • $duration" else "$byteFormat"
            }
        }

        binding.txtPeriod.text = when (oneDownload.state) {
            // The expiry text relies on the expiresAt value placed into bindingContext above.
            DownloadState.DOWNLOADED -> bindingContext.tr("downloads.expiresOn")
            DownloadState.EXPIRED -> bindingContext.tr("downloads.state.expired")
            DownloadState.FAILED -> bindingContext.tr("downloads.state.failed")
            else -> ""
        }

        // An expired or failed download gets the error color and half alpha.
        val hasErrorState = oneDownload.state in ERROR_STATES
        binding.txtPeriod.setTextColor(resolveColor(if (hasErrorState)
            R.color.error else R.color.secondary))

        binding.cardIcon.setImageDrawable(downloadActions.getStateIcon(oneDownload))

        binding.applyAlpha(if (hasErrorState) 0.5f else 1f)

        binding.btnAction.setOnClickListener {
            downloadActions.onActionClick(item, oneDownload)
        }

        // Single downloads can be swiped.
        selected = true
    }

    /**
     * Puts the validity's expiresAt, expiresAtEpoch and expiresAtTimestamp under "download" and
     * evaluates expirationFormat against them; bindDownload then puts the result into its own
     * context.
     */
    private fun formatExpiry(oneDownload: DownloadManager.OneDownload): String {
        val validity = oneDownload.metadata.downloadDescriptor.validity
        val data = BindingContexts.createDictionary("download", mapOf(
                "expiresAt" to validity.expiresAt,
                "expiresAtEpoch" to validity.expiresAtEpoch,
                "expiresAtTimestamp" to validity.expiresAtTimestamp))
        val bindingContext = GlobalBindingContext.withContext(BindingContexts.createBindingContext(data))
        return bindingContext.evaluate(offlineConfig.properties.expirationFormat)
    }

    override fun isSwipeable(): Boolean = selected
    /**
     * Written by both bind methods: false for collections, true for single downloads.
     */
    var selected = false

    /**
     * Dims only the progress text and the card image; apply returns the binding itself.
     */
    private fun CardItemBinding2.applyAlpha(alpha: Float) = apply {
        txtProgress.alpha = alpha
        cardImage.alpha = alpha
    }

    companion object {

        /**
         * The states that trigger the dimmed, error-colored look in bindDownload.
         */
        val ERROR_STATES = listOf(DownloadState.EXPIRED, DownloadState.FAILED)
    }
}
