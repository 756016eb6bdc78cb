/*
 * Shows a centred spinner while the provider sign-in runs outside the app in a Custom Tab. On
 * first creation it asks the view model for the provider's redirect, and a RedirectReady from the
 * LiveData opens the tab once and sets tabOpened. From then on, every onResume starts polling, and
 * the polling flow's states go through the same render. Because tabOpened is kept in the saved
 * state, a recreated fragment neither fetches again nor reopens the tab; it only polls.
 */
package tv.accedo.one.app.authentication.pages.login.tve.integrated

import dagger.hilt.android.AndroidEntryPoint
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.fragment.navArgs
import app.extensions.finishIfNavigationEmpty
import app.extensions.showChildResourceErrorDialog
import app.login2.BaseLoginFragment
import app.login2.TveIntegratedLoginTabsFragmentArgs
import app.user3.ConfigRepository
import javax.inject.Inject
import kotlinx.coroutines.launch

/**
 * Runs the provider login page in a Custom Tab: it asks the view model for the provider's
 * redirect, opens its target URL, and once the user comes back polls until the sign-in is done.
 */
@AndroidEntryPoint(BaseLoginFragment::class)
class TveIntegratedLoginTabsFragment : Hilt_TveIntegratedLoginTabsFragment() {

    @Inject
    lateinit var configRepository: ConfigRepository

    /**
     * Scoped to the fragment, so it outlives a configuration change and its LiveData can hand the
     * last RedirectReady to a new view; the tabOpened check in render is what stops a second tab.
     */
    private val viewModel: TveIntegratedLoginTabsViewModel by viewModels()
    private val navArgs by navArgs<TveIntegratedLoginTabsFragmentArgs>()

    /** Set once the tab was opened, so coming back to this screen starts polling. */
    private var tabOpened = false

    /**
     * The spinner is built in code with no layout file and stays the only content until the flow
     * succeeds or fails.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply {
            addView(ProgressBar(context), FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tabOpened = savedInstanceState?.getBoolean(TAB_OPENED) ?: false

        viewModel.state.observe(viewLifecycleOwner) { state -> render(state, fromTab = false) }
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops whenever the fragment drops below STARTED (for example while the
            // tab covers it) and starts again on return.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.pollingState.collect { state -> render(state, fromTab = true) }
            }
        }

        if (!tabOpened) viewModel.fetchRedirect(navArgs.providerId)
    }

    /**
     * Both sources can finish or fail the flow, but only a LiveData RedirectReady (fromTab false)
     * may open the tab; IdleState draws nothing.
     */
    private fun render(state: TveIntegratedLoginViewModel.LoginState, fromTab: Boolean) {
        when (state) {
            is TveIntegratedLoginViewModel.LoginState.RedirectReady -> if (!fromTab && !tabOpened) {
                // Set before launching, so a RedirectReady delivered again never opens a second
                // tab.
                tabOpened = true
                CustomTabsIntent.Builder().build().launchUrl(requireContext(), Uri.parse(state.redirect.targetUrl))
            }
            is TveIntegratedLoginViewModel.LoginState.SuccessState -> finishIfNavigationEmpty()
            is TveIntegratedLoginViewModel.LoginState.Error -> showChildResourceErrorDialog(configRepository, state.error)
            is TveIntegratedLoginViewModel.LoginState.IdleState -> Unit
        }
    }

    override fun onResume() {
        super.onResume()
        // Back from the tab: the provider's page is done or was left; the backend knows which.
        if (tabOpened) viewModel.startPolling()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Without this, a recreated fragment would fetch the redirect again instead of polling.
        outState.putBoolean(TAB_OPENED, tabOpened)
    }

    private companion object {
        const val TAB_OPENED = "tabOpened"
    }
}
