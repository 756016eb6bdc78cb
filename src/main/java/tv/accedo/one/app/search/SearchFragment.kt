/*
 * Runs a search screen that queries the catalogue as the user types and lists the matching items'
 * titles. Each text change goes through search, which cancels the previous job, waits a short
 * delay and then asks a Hilt-provided repository for results. Only the latest query's results
 * reach the list. A tapped row is turned into a navigate-page action and handed to the navigation
 * listener. The view binding lives only between onCreateView and onDestroyView, and every method
 * that touches views returns early when it is null.
 */
package tv.accedo.one.app.search

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import activity.ActivityResultAware
import androidx.navigation.fragment.findNavController
import app.api.ApiResult
import app.navigation.NavigationListener
import app.search.SearchArgs
import app.ui.binding.SearchResultsBinding
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.accedo.one.app.R
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.OneActionNavigatePage
import tv.accedo.one.core.model.content.ContentItem

/**
 * The in-app search: results of the catalogue search as the user types. An empty query shows a
 * prompt, a search without results says so; a result opens the item's details page.
 */
class SearchFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView; null means there is no view to update.
     */
    private var binding: SearchResultsBinding? = null
    /**
     * The pending or running search; it is cancelled before each new search so that slower, older
     * results cannot overwrite newer ones.
     */
    private var searchJob: Job? = null
    /**
     * Created once per fragment instance, so it outlives each view; a tapped item of type "Movie"
     * with id "42" becomes pageAlias "movie", objectId "42", objectType "Movie".
     */
    private val results = ResultsAdapter { item ->
        // as an item of a page opens: through the item navigation of this tab to the page that config.pages names for its type
        EntryPoints.get(requireContext().applicationContext, NavigationEntryPoint::class.java).navigationListenerFactory
            .create(requireContext(), findNavController(), (requireActivity() as ActivityResultAware).requestActivityForResult)
            .handleAction(
                OneActionNavigatePage.instance(pageAlias = item.type.lowercase(), objectId = item.id, objectType = item.type),
                GlobalBindingContext.current,
            )
    }

    /** The item navigation that a page's items use; this screen is built without injection. */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface NavigationEntryPoint {
        val navigationListenerFactory: NavigationListener.Factory
    }

    /**
     * attachToParent is false because the fragment manager attaches the returned root itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        SearchResultsBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = binding ?: return
        binding.pagerView.layoutManager = LinearLayoutManager(requireContext())
        binding.pagerView.adapter = results
        binding.button.isVisible = false
        binding.edit.hint = GlobalBindingContext.translate("search.placeholder", "Search")
        binding.edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Runs for every edit, including the programmatic setText below; a null Editable
            // searches for "".
            override fun afterTextChanged(s: Editable?) = search(s?.toString().orEmpty(), TYPING_DELAY_MILLIS)
        })
        // Missing arguments are read from an empty Bundle.
        val query = SearchArgs.fromBundle(arguments ?: Bundle()).query
        // setText triggers the watcher, so a passed query is searched after the typing delay; with
        // no query no text change fires, so the empty-state prompt is shown directly.
        if (query.isNotEmpty()) binding.edit.setText(query) else search("", 0)
    }

    override fun onDestroyView() {
        // Drops the view references; jobs launched in the view lifecycle scope are cancelled with
        // the view.
        binding = null
        super.onDestroyView()
    }

    private fun search(query: String, delayMillis: Long) {
        // Cancelled before the binding check, so a stale job stops even when there is no view.
        searchJob?.cancel()
        val binding = binding ?: return
        // A whitespace-only query counts as blank: the results clear at once, with no delay and no
        // repository call.
        if (query.isBlank()) {
            binding.loading.isVisible = false
            results.submit(emptyList())
            showState(GlobalBindingContext.translate("search.empty", "Type to search"))
            return
        }
        // The binding is captured here, and the job belongs to the view's lifecycle, so it never
        // outlives that binding.
        searchJob = viewLifecycleOwner.lifecycleScope.launch {
            // Debounce: typing "a" then "ab" within 300 ms cancels the "a" job during this delay,
            // so only "ab" is searched.
            delay(delayMillis)
            binding.loading.isVisible = true
            val repository = EntryPoints.get(requireContext().applicationContext, SearchProvider.RepositoryProvider::class.java).repository
            // A non-success result or missing data becomes an empty list, so a failed request
            // shows the same "No results" state as a search with no matches.
            val items = (repository.search(query) as? ApiResult.Success)?.data?.data.orEmpty()
            binding.loading.isVisible = false
            results.submit(items)
            showState(if (items.isEmpty()) GlobalBindingContext.translate("search.noResults", "No results") else null)
        }
    }

    /**
     * A non-null message is shown and null hides the state text; nothing happens when there is no
     * view.
     */
    private fun showState(message: String?) {
        binding?.text?.run {
            text = message
            isVisible = message != null
        }
    }

    private class ResultsAdapter(private val onClick: (ContentItem) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var items: List<ContentItem> = emptyList()

        fun submit(items: List<ContentItem>) {
            this.items = items
            // Redraws the whole list on each submit, without diffing.
            notifyDataSetChanged()
        }

        override fun getItemCount() = items.size

        /**
         * Rows are focusable so that key navigation can move between them.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(TextView(parent.context).apply { isFocusable = true }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            (holder.itemView as TextView).text = item.title
            // The listener is rebound on each bind, so a recycled row opens the item it currently
            // shows.
            holder.itemView.setOnClickListener { onClick(item) }
        }
    }

    private companion object {
        /**
         * Delay in milliseconds between the last keystroke and the search.
         */
        const val TYPING_DELAY_MILLIS = 300L
    }
}
