/*
 * Shows a user's favorites or watch history, picked by the navigation argument type, as a page
 * loaded through the view model. onCreateView inflates the binding, and onViewCreated styles
 * pull-to-refresh, binds the title and watches connectivity. Each time connectivity reports true,
 * loadContent is called: it shows the spinner, registers the page and error observers once per
 * view lifecycle, and asks the view model for the page. Pages go to showResults, and errors go to
 * a network empty state or a dialog. The lazy texts, analytics and page binding all read the same
 * bindingContext, which is built from the type.
 */
package tv.accedo.one.app.user

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import app.binding.createDictionary
import app.user3.ConfigRepository
import app.user2.UserDataStore
import app.extensions.showChildResourceErrorDialog
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.ui.binding.LoadingPageBinding
import app.navigation.NavigationListener
import tv.accedo.one.app.OneApplication
import tv.accedo.one.app.R
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.OneActionNavigateInternal
import tv.accedo.one.core.model.components.complex.PageResponse
import tv.accedo.one.core.network.NetworkErrorCodes
import viewfactory.ViewFactory
import userassets.BaseUserFragment
import app.user.UserAssetsFragmentArgs
import app.user.UserAssetsViewModel
import app.util.addWatchProgress
import app.util.getDrawableResId
import app.util.getViewThemeColor
import app.util.appendIconStyle
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(BaseUserFragment::class)
class UserAssetsFragment : Hilt_UserAssetsFragment() {

  @Inject lateinit var configRepository: ConfigRepository
  @Inject lateinit var userDataStore: UserDataStore
  @Inject lateinit var analytics: OneAnalytics
  @Inject lateinit var viewFactory: ViewFactory
  @Inject lateinit var navigationListenerFactory: NavigationListener.Factory

  /**
   * Assigned in onCreateView; callbacks reach views through safe calls, so nothing is done when it
   * is null.
   */
  private var binding: LoadingPageBinding? = null
  private val viewModel: UserAssetsViewModel by viewModels()
  private val navArgs: UserAssetsFragmentArgs by navArgs()
  /**
   * Lazy because requireContext and findNavController need an attached fragment; it is first built
   * in showResults or onDownloadsClicked.
   */
  private val navigator: NavigationListener by lazy {
    navigationListenerFactory.create(
      requireContext(),
      findNavController(),
      requestActivityForResult
    )
  }

  /**
   * Used for a NO_CONNECTION error, or when connectivity drops before any page has loaded. The
   * icon is cleared, and the button sends the user to downloads.
   */
  private fun showNetworkErrorState() {
    binding?.noResultView?.apply {
      setTitle(bindingContext.tr("error.networkConnection.title"))
      setDescription(bindingContext.tr("error.networkConnection.message"))
      setIconDrawable(null)
      setActionButton(bindingContext.tr("button.goToDownloads")) { onDownloadsClicked(it) }
      isVisible = true
    }
  }

  private val title: String by lazy {
    when (navArgs.type) {
      UserAssetsType.FAVORITES -> GlobalBindingContext.tr("settings.myList.title")
      UserAssetsType.WATCH_HISTORY -> GlobalBindingContext.tr("settings.watchHistory.title")
    }
  }

  private val emptyStateTitle: String by lazy {
    when (navArgs.type) {
      UserAssetsType.FAVORITES -> bindingContext.tr("favorites.emptyState.title")
      UserAssetsType.WATCH_HISTORY -> bindingContext.tr("watchHistory.emptyState.title")
    }
  }

  private val emptyStateMessage: String by lazy {
    when (navArgs.type) {
      UserAssetsType.FAVORITES -> bindingContext.tr("favorites.emptyState.message")
      UserAssetsType.WATCH_HISTORY -> bindingContext.tr("watchHistory.emptyState.message")
    }
  }

  private val emptyIcon: Int? by lazy {
    when (navArgs.type) {
      // The resource id is null when the fragment has no context.
      UserAssetsType.FAVORITES -> context?.getDrawableResId("empty_favorites".appendIconStyle())
      UserAssetsType.WATCH_HISTORY -> context?.getDrawableResId("empty_watch_history".appendIconStyle())
    }
  }

  /**
   * Adds a "screen" dictionary on top of the global context. For FAVORITES this holds type
   * "favorites" and the translated title, or "Favorites" if there is no translation. It also adds
   * "count" with the value 1. The tr lookups in the empty-state texts and the analytics call
   * resolve against this context.
   */
  private val bindingContext: BindingContext by lazy {
    GlobalBindingContext.withElement(
      createDictionary(
        "screen",
        when (navArgs.type) {
          UserAssetsType.FAVORITES ->
            mapOf(
              "type" to "favorites",
              "title" to GlobalBindingContext.current.trOrElse("settings.myList.title", "Favorites")
            )
          UserAssetsType.WATCH_HISTORY ->
            mapOf(
              "type" to "watchHistory",
              "title" to GlobalBindingContext.current.trOrElse("settings.watchHistory.title", "Watch History")
            )
        }
      )
    )
    .withElement(createDictionary("count", 1))
  }

  private fun showResults(response: PageResponse) = lifecycleScope.launch(Dispatchers.Main) {
    binding?.pageView?.run {
      // Clears the previous page so a refresh or reconnect does not stack content.
      removeAllViews()
      isVisible = true
      setPage(response, viewFactory, navigator)
      setBindingContext(bindingContext.addWatchProgress(userDataStore))

      // Posted so focus is requested after the new views are laid out.
      post { requestFocus() }
    }
  }

  private fun loadContent() {
    binding?.loadingSpinner?.isVisible = true
    // The pull-to-refresh indicator is stopped right away because the spinner shows progress
    // instead.
    binding?.refreshLayout?.isRefreshing = false

    // loadContent runs on every refresh and reconnect. Without these checks, each call would add
    // another observer, and each result would be handled several times. LiveData drops observers
    // when the view lifecycle is destroyed, so a recreated view registers new ones.
    if (!viewModel.page.hasObservers())
    viewModel.page.observe(viewLifecycleOwner) {
      binding?.let {
        it.loadingSpinner.isVisible = false
        it.noResultView?.isVisible = false
      }
      showResults(it.data)
    }
    if (!viewModel.errors.hasObservers())
    viewModel.errors.observe(viewLifecycleOwner) {
      binding?.let {
        it.loadingSpinner.isVisible = false
        it.noResultView?.isVisible = false
      }
      // A null error has no code and goes to the dialog branch.
      when (it?.errorCode) {
        NetworkErrorCodes.NO_CONNECTION -> showNetworkErrorState()
        else -> showChildResourceErrorDialog(configRepository, it)
      }
    }

    viewModel.getPage(navArgs.type)
  }

  private fun onDownloadsClicked(view: View) {
    // Prefers the hosting activity when it handles actions, and otherwise uses the fragment's own
    // navigator.
    val listener =
      (activity as? ViewFactory.ActionListener)
        ?: navigator
    listener.handleAction(OneActionNavigateInternal.instance("DOWNLOADS"), GlobalBindingContext.current)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    // attachToParent is false because the fragment manager adds the returned root to the
    // container.
    return LoadingPageBinding.inflate(inflater, container, false).also { binding = it }.root
  }

  override fun onResume() {
    super.onResume()
    // Sent on every resume, so coming back to this screen is counted again.
    analytics.track("screen.view", bindingContext)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    binding?.loadingSpinner?.applyColors(false)

    // Pull-to-refresh colours and indicator offset from app resources
    binding?.refreshLayout?.apply {
      setProgressBackgroundColorSchemeColor(getViewThemeColor(R.color.page_background))
      setColorSchemeColors(getViewThemeColor(R.color.accent_background))
      setProgressViewOffset(false, 0, resources.getDimensionPixelSize(R.dimen.refresh_indicator_offset))
      setOnRefreshListener { loadContent() }
    }

    binding?.navigationBar?.bindTitle(viewLifecycleOwner, title)

    // Every true emission reloads the page. When offline, the error state is shown only if no page
    // has loaded yet, so content already on screen stays visible.
    OneApplication.connectivityData.observe(viewLifecycleOwner) {
      if (it) {
        loadContent()
      } else if (viewModel.page.value == null) {
        showNetworkErrorState()
      }
    }
  }
}
