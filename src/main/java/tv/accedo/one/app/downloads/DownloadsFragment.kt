/*
 * Shows the download manager's downloads in a RecyclerView and deletes them on a left swipe.
 * onViewCreated sets up the list and the swipe handler, then hands this fragment to the manager,
 * or shows the empty state if there is none. groupDownloads and filterDownloads turn downloads
 * into the mixed item list of headers, collections and downloads, and the adapter binds each kind
 * by type. Assigning pageState switches between the spinner, the list and the empty view. Code
 * that touches views returns early when binding is null, that is, outside the view's lifetime.
 */
package tv.accedo.one.app.downloads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavArgsLazy
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiResult
import app.downloads.items.DownloadHeaderViewHolder
import app.downloads.items.DownloadsItemViewHolder
import app.recycler.SwipeActionCallback
import app.ui.binding.ListScreenBinding
import app.user2.UserDataStore
import app.user3.ConfigRepository
import app.util.getDrawableSafe
import app.util.getThemeColor
import base.BaseFragment
import dagger.hilt.android.AndroidEntryPoint
import downloads.args.DownloadsFragmentArgs
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.launch
import tv.accedo.one.app.R
import tv.accedo.one.app.downloads.views.DownloadViewHolder
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.OneAction
import tv.accedo.one.core.model.config.OfflineConfig
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.plugins.interfaces.DownloadManager
import viewfactory.ViewFactory

/**
 * The downloads screen. Without tvShowId it lists movies and one collection row per show; with it, the
 * show's episodes under a header per season. Rows play, pause, resume or renew through their button
 * and are deleted by a swipe to the left.
 */
@AndroidEntryPoint(BaseFragment::class)
class DownloadsFragment : Hilt_DownloadsFragment(), ViewFactory.ActionListener {

    /**
     * Each value makes exactly one of the spinner, the list or the empty view visible.
     */
    enum class PageState { DOWNLOADS_LOADING, DOWNLOADS_LOADED, DOWNLOADS_EMPTY }

    /** A show's downloaded episodes, shown as one row that opens the show's own list. */
    data class OneDownloadCollection(
        val id: String,
        val contentItem: ContentItem?,
        val downloads: List<DownloadManager.OneDownload>,
    )

    /** A season's header in a show's list. */
    data class OneDownloadHeader(val title: String)

    /** The query the list is filtered by; null or blank shows the grouped list. */
    class SearchState(var query: String? = null)

    class AnalyticsMapper {
        /**
         * Builds the item's context through GlobalBindingContext.withElement, to serve as
         * analytics parameters.
         */
        fun toAnalyticsParams(item: ContentItem): BindingContext = GlobalBindingContext.withElement(item)
    }

    @Inject lateinit var analytics: OneAnalytics
    /**
     * A Provider, so the manager is looked up on each get; a null result counts as no downloads in
     * onViewCreated.
     */
    @Inject lateinit var downloadManager: Provider<DownloadManager>
    @Inject lateinit var configRepository: ConfigRepository
    @Inject lateinit var userDataStore: UserDataStore

    val analyticsMapper = AnalyticsMapper()
    val searchState = SearchState()
    /**
     * Built on first use, in onViewCreated, after the injected fields it reads through the
     * fragment are set.
     */
    val adapter by lazy { DownloadsAdapter() }
    private val args by NavArgsLazy(DownloadsFragmentArgs::class, FragmentArgumentsGetter(this))
    /**
     * Set in onCreateView and cleared in onDestroyView, so no view is held after the view is
     * destroyed.
     */
    private var binding: ListScreenBinding? = null

    var pageState: PageState = PageState.DOWNLOADS_LOADING
        set(value) {
            // Every assignment refreshes the views, even when the value is the same; before the
            // view exists the refresh does nothing.
            field = value
            showPageState()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ListScreenBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        binding.navBar.onCreateNavigationBar(this)
        // A show's list takes the show's title from the arguments; the top level falls back to the
        // translated downloads title.
        binding.navBar.bindTitle(viewLifecycleOwner, args.tvShowTitle ?: GlobalBindingContext.tr("downloads.title"))
        binding.recyclerView.layoutManager = LinearLayoutManager(requireContext())
        binding.recyclerView.adapter = adapter

        // Handles left swipes only, drawn with the theme's error color and the delete icon.
        val swipe = SwipeActionCallback(ItemTouchHelper.LEFT).apply {
            setRightBackgroundColor(requireContext().getThemeColor(R.color.error))
            setRightIcon(requireContext().getDrawableSafe("delete"))
            setRightSwipeListener { holder ->
                val download = adapter.items.getOrNull(holder.bindingAdapterPosition) as? DownloadManager.OneDownload
                if (download != null) {
                    // The removal runs in the view's lifecycle scope, so it is cancelled if the
                    // view is destroyed first.
                    viewLifecycleOwner.lifecycleScope.launch { removeDownload(download) }
                } else {
                    adapter.notifyItemChanged(holder.bindingAdapterPosition)
                }
            }
        }
        ItemTouchHelper(swipe).attachToRecyclerView(binding.recyclerView)

        // The spinner shows until downloads arrive; a null manager goes straight to the empty
        // state.
        pageState = PageState.DOWNLOADS_LOADING
        viewLifecycleOwner.lifecycleScope.launch {
            val manager = downloadManager.get()
            if (manager != null) {
                manager.observeDownloads(this@DownloadsFragment)
            } else {
                pageState = PageState.DOWNLOADS_EMPTY
            }
        }
    }

    /** Top level: one row per movie and one collection per show. A show's list: its episodes by season. */
    fun groupDownloads(downloads: List<DownloadManager.OneDownload>): List<Any> {
        val tvShowId = args.tvShowId
        // Keeps only this show's episodes, sorted by season and then episode, with a header before
        // each season that has a number. Episodes without a season number get no header. For
        // example, S1E2, S2E1 and S1E1 become [Season 1, S1E1, S1E2, Season 2, S2E1].
        if (tvShowId != null) {
            return downloads
                .filter { it.showId() == tvShowId }
                .sortedWith(SeasonNumberComparator().then(EpisodeNumberComparator()))
                .groupBy { it.metadata.contentItem.tvShowSeasonSeasonNumber }
                .flatMap { (season, episodes) ->
                    val title = season?.let { "${GlobalBindingContext.tr("metadata.season")} $it" }
                    listOfNotNull<Any>(title?.let { OneDownloadHeader(it) }) + episodes
                }
        }
        // Movies keep their order. A show's collection takes the place of its first episode, and
        // that show's later episodes go into the same list object the collection holds. For
        // example, [M1, A1, M2, A2] becomes [M1, Collection A(A1, A2), M2].
        val items = mutableListOf<Any>()
        val collections = mutableMapOf<String, MutableList<DownloadManager.OneDownload>>()
        downloads.forEach { download ->
            val showId = download.showId()
            if (showId == null) {
                items.add(download)
            } else {
                // The collection row is added only once per show id, when its list is first
                // created.
                collections.getOrPut(showId) {
                    mutableListOf<DownloadManager.OneDownload>().also {
                        items.add(OneDownloadCollection(showId, download.metadata.tvShow, it))
                    }
                }.add(download)
            }
        }
        return items
    }

    /** A flat list of the downloads whose title or show title holds the query. */
    fun filterDownloads(downloads: List<DownloadManager.OneDownload>, query: String): List<Any> =
        downloads.filter {
            // Matches without regard to case, and a null title counts as empty. An empty query
            // therefore matches every download.
            it.metadata.contentItem.title.orEmpty().contains(query, ignoreCase = true) ||
                it.metadata.contentItem.tvShowTitle.orEmpty().contains(query, ignoreCase = true)
        }

    /**
     * The show object's id comes first. Otherwise the item's tvShowId is used, and an empty one
     * counts as no show, so the download is listed as a movie.
     */
    private fun DownloadManager.OneDownload.showId(): String? =
        metadata.tvShow?.id ?: metadata.contentItem.tvShowId?.takeIf { it.isNotEmpty() }

    private fun showPageState() {
        val binding = binding ?: return
        binding.spinner.isVisible = pageState == PageState.DOWNLOADS_LOADING
        binding.recyclerView.isVisible = pageState == PageState.DOWNLOADS_LOADED
        binding.noResultView.isVisible = pageState == PageState.DOWNLOADS_EMPTY
        // The empty view's texts are set only when it is the state being shown.
        if (pageState == PageState.DOWNLOADS_EMPTY) {
            binding.noResultView.setTitle(GlobalBindingContext.tr("downloads.emptyState.title"))
            binding.noResultView.setDescription(GlobalBindingContext.tr("downloads.emptyState.message"))
        }
    }

    // Rows' actions go to the hosting activity's navigation when it has one.
    override fun handleAction(oneAction: OneAction, bindingContext: BindingContext) {
        (activity as? ViewFactory.ActionListener)?.handleAction(oneAction, bindingContext)
    }

    /**
     * Forwarded like actions, and dropped when the activity is not an ActionListener.
     */
    override fun handleApiError(errorResource: ApiResult.Failure<*>) {
        (activity as? ViewFactory.ActionListener)?.handleApiError(errorResource)
    }

    inner class DownloadsAdapter : RecyclerView.Adapter<DownloadViewHolder>() {
        var items: List<Any> = emptyList()
            private set

        fun setItems(items: List<Any>) {
            this.items = items
            // Replaces the whole list without diffing, so every row is rebound.
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        /**
         * 0 marks a season header and 1 any other item; onCreateViewHolder picks the holder by
         * this value.
         */
        override fun getItemViewType(position: Int) = if (items[position] is OneDownloadHeader) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder =
            if (viewType == 0) {
                DownloadHeaderViewHolder(parent)
            } else {
                // Each new item holder gets the first enabled offline config, or a default one,
                // and whatever the Provider returns at that moment.
                DownloadsItemViewHolder(
                    parent,
                    configRepository.getS3Config().features.offline.firstOrNull { it.enabled } ?: OfflineConfig(),
                    userDataStore,
                    downloadManager.get(),
                    this@DownloadsFragment,
                    findNavController(),
                )
            }

        override fun onBindViewHolder(holder: DownloadViewHolder, position: Int) {
            // Items of any other type are left unbound.
            when (val item = items[position]) {
                is OneDownloadHeader -> holder.bindHeader(item)
                is OneDownloadCollection -> holder.bindCollection(item)
                is DownloadManager.OneDownload -> holder.bindDownload(item)
            }
        }
    }
}
