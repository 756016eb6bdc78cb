/*
 * Shows one page of the dynamic UI. onViewCreated asks PageViewModel for the page named by the
 * fragment arguments and observes the result. On success it builds the binding context from the
 * page id and the optional item, then lays the page out in pageView from a coroutine. On failure
 * it sets pageStatus to ERROR and shows an error dialog. The binding exists only between
 * onCreateView and onDestroyView, so every use goes through a null check.
 */
package tv.accedo.one.app.page

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import activity.ActivityResultAware
import app.api.ApiResult
import app.binding.createDictionary
import app.extensions.showChildResourceErrorDialog
import app.navigation.NavigationListener
import app.page.PageFragmentArgs
import app.page.PageViewModel
import app.ui.binding.PageLayoutBinding
import app.user2.UserDataStore
import app.user3.ConfigRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.NavBar
import viewfactory.ViewFactory

/**
 * A page of the dynamic UI: loads the page (and the item it is about, if any) through
 * [PageViewModel] and lays it out in its page view. [pageStatus] tells the host when the page is
 * ready or has failed.
 */
@AndroidEntryPoint(Fragment::class)
class PageFragment : Hilt_PageFragment() {

    @Inject lateinit var configRepository: ConfigRepository
    @Inject lateinit var userDataStore: UserDataStore
    @Inject lateinit var analytics: OneAnalytics
    @Inject lateinit var viewFactory: ViewFactory
    @Inject lateinit var navigationListenerFactory: NavigationListener.Factory

    /**
     * Non-null only while the view exists; onDestroyView clears it.
     */
    var binding: PageLayoutBinding? = null
    /**
     * Starts as LOADING; the observer sets ERROR when the page fails to load.
     */
    val pageStatus = MutableLiveData(PageStatus.LOADING)
    /**
     * Saved from pageView when the view is destroyed; 0 when there was no view.
     */
    var scrollPosition: Int = 0
    /**
     * Replaced on each successful load, so notifyShown tracks with the latest page's context.
     */
    var bindingContext: BindingContext = GlobalBindingContext.current

    private val viewModel: PageViewModel by viewModels()
    private val args: PageFragmentArgs by lazy { PageFragmentArgs.fromBundle(requireArguments()) }

    /** Created once the fragment is hosted in a navigation graph. */
    val navigationListener: NavigationListener by lazy {
        // Needs an attached context, a navigation controller and an activity implementing
        // ActivityResultAware; the cast throws otherwise.
        navigationListenerFactory.create(
            requireContext(),
            findNavController(),
            (requireActivity() as ActivityResultAware).requestActivityForResult
        )
    }

    /**
     * Exposes pageStatus read-only to the host.
     */
    fun pageStatus(): LiveData<PageStatus> = pageStatus

    /** Called by the host once the page is on screen (the splash is gone). */
    fun notifyShown() {
        analytics.track("screen.view", bindingContext)
    }

    fun refreshNavBar() {
        binding?.navigationBar?.applyStyle(navBarStyle())
    }

    /**
     * Only the background of the configured navigation bar style is carried over.
     */
    private fun navBarStyle() = NavBar.NavBarStyle(background = configRepository.getConfig().navigationBar.style.background)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        PageLayoutBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pull-to-refresh hides its own indicator at once and reloads with the refresh flag true;
        // the spinner is not shown again.
        binding?.refreshLayout?.setOnRefreshListener {
            binding?.refreshLayout?.isRefreshing = false
            viewModel.updateArgs(args, true)
        }
        // Observed with viewLifecycleOwner, so a recreated view registers a fresh observer. The
        // spinner hides on either result.
        viewModel.pageLiveData.observe(viewLifecycleOwner) { result ->
            binding?.spinner?.isVisible = false
            when (result) {
                is ApiResult.Success -> {
                    // The third part of the result is not used.
                    val (page, item, _) = result.data
                    // The screen context holds the page id; when an item came with the page, it is
                    // layered on top as "item".
                    bindingContext = GlobalBindingContext.withElement(
                        createDictionary("screen", mapOf("id" to page.pageComponent.id))
                    ).let { context -> item?.let { context.withElement(createDictionary("item", it)) } ?: context }
                    // If the view is gone by the time this runs, pageView is null and nothing is
                    // laid out.
                    lifecycleScope.launch {
                        binding?.pageView?.let { showPageLambda(it, page, this@PageFragment, navBarStyle()) }
                    }
                }
                is ApiResult.Failure -> {
                    pageStatus.value = PageStatus.ERROR
                    showChildResourceErrorDialog(configRepository, result)
                }
            }
        }
        // The spinner shows before the first request; the observer hides it.
        binding?.spinner?.isVisible = true
        // false marks the first load here; the refresh listener passes true.
        viewModel.updateArgs(args, false)
    }

    override fun onDestroyView() {
        // The scroll offset must be read before the binding is dropped.
        scrollPosition = binding?.pageView?.scrollY ?: 0
        binding = null
        super.onDestroyView()
    }

    companion object {
        enum class PageStatus {
            LOADING,
            READY,
            ERROR,
        }
    }
}
