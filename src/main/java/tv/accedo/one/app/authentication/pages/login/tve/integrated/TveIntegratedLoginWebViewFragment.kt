/*
 * Runs a provider login inside a WebView, with the view model's state driving what is shown.
 * onViewCreated sets up the web view and observes state, then asks the view model for a redirect
 * using the provider id from the navigation arguments. The redirect URL is loaded, or the saved
 * page is restored after recreation. Each finished page URL is passed back to the view model,
 * which moves the state on to success or error. Success may show the personalisation dialog and
 * then finishes. An error shows a dialog, and dismissing that dialog finishes through the
 * child-attach listener.
 */
package tv.accedo.one.app.authentication.pages.login.tve.integrated

import dagger.hilt.android.AndroidEntryPoint
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import app.extensions.finishIfNavigationEmpty
import app.extensions.showChildResourceErrorDialog
import app.login2.BaseLoginFragment
import app.login2.TveIntegratedLoginWebViewFragmentArgs
import app.ui.binding.WebPageBinding
import app.user3.ConfigRepository
import tv.accedo.one.app.dialogs.OneDialogFragment
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.accedo.one.app.personalisation.PersonalisationDialogFragment
import tv.accedo.one.core.databinding.GlobalBindingContext
import ui.style.fadeIn

@AndroidEntryPoint(BaseLoginFragment::class)
class TveIntegratedLoginWebViewFragment : Hilt_TveIntegratedLoginWebViewFragment() {

    companion object

    @Inject
    lateinit var configRepository: ConfigRepository

    /**
     * Set only between onCreateView and onDestroyView; every later access uses safe calls, so
     * callbacks that arrive after the view is gone change nothing.
     */
    private var binding: WebPageBinding? = null
    private val viewModel: TveIntegratedLoginWebViewViewModel by viewModels()
    private val navArgs by navArgs<TveIntegratedLoginWebViewFragmentArgs>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered once per fragment instance, not per view. Any OneDialogFragment child,
        // such as the error dialog, then ends the flow when dismissed.
        childFragmentManager.addFragmentOnAttachListener(::onChildFragmentAttached)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebPageBinding.inflate(inflater, container, false).also {
            binding = it
        }.root

    override fun onDestroyView() {
        super.onDestroyView()

        binding = null
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        val state = Bundle()

        // With no view, an empty bundle is still stored under the key that onViewCreated reads
        // back.
        binding?.webView?.saveState(state)

        outState.putBundle("webViewState", state)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.navBar?.bindTitle(viewLifecycleOwner, GlobalBindingContext.translate("login.tve.loginWithProvider"))
        binding?.spinner?.applyColors(false)

        binding?.webView?.run {
            setInitialScale(100)

            with(settings) {
                setLoadWithOverviewMode(true)
                setUseWideViewPort(true)

                javaScriptEnabled = true
            }

            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    // UI changes are skipped while the fragment is being removed or is detached,
                    // but the URL is still reported to the view model below.
                    if (!isRemoving && !isDetached) {
                        binding?.webView?.fadeIn()
                        binding?.spinner?.visibility = View.GONE
                    }

                    viewModel.onUrlLoaded(url)
                }

                // Only the spinner is hidden here; the view model is not told, and the web view's
                // visibility is left unchanged.
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    binding?.spinner?.visibility = View.GONE
                }
            }
        }

        // Saved web view state is restored only once, later redirects load their target url
        var previousState = savedInstanceState?.getBundle("webViewState")

        viewModel.state.observe(viewLifecycleOwner) { state ->
            binding?.let {
                when (state) {
                    is TveIntegratedLoginViewModel.LoginState.IdleState -> {
                        it.spinner.visibility = View.VISIBLE
                        it.webView.visibility = View.GONE
                    }
                    is TveIntegratedLoginViewModel.LoginState.RedirectReady -> {
                        // The saved page is restored once and shown straight away without a
                        // spinner; clearing previousState makes later redirects load their URL.
                        if (previousState != null) {
                            it.spinner.visibility = View.GONE
                            it.webView.visibility = View.VISIBLE
                            previousState?.let { bundle -> it.webView.restoreState(bundle) }
                            previousState = null
                        } else {
                            it.spinner.visibility = View.VISIBLE
                            it.webView.visibility = View.GONE
                            // The web view stays hidden behind the spinner until onPageFinished
                            // fades it in.
                            it.webView.loadUrl(state.redirect.targetUrl)
                        }
                    }
                    is TveIntegratedLoginViewModel.LoginState.SuccessState -> lifecycleScope.launch(Dispatchers.Main) {
                        if (viewModel.isLoggedIn) {
                            PersonalisationDialogFragment.showPersonalisationDialog(childFragmentManager, PersonalisationDialogFragment.UiMode.SEQUENCE)
                        }

                        finishIfNavigationEmpty()
                    }
                    is TveIntegratedLoginViewModel.LoginState.Error -> {
                        // The nav bar is hidden as well, leaving only the error dialog, which is
                        // shown as a child fragment so that its dismissal ends the flow.
                        it.navBar.visibility = View.GONE

                        it.spinner.visibility = View.GONE
                        it.webView.visibility = View.GONE

                        showChildResourceErrorDialog(configRepository, state.error)
                    }
                }
            }
        }

        // Called on every view creation, including after a restore; the restore path then uses the
        // saved state instead of loading the URL again.
        viewModel.fetchRedirect(navArgs.providerId)
    }

    /**
     * Child fragments that are not OneDialogFragment are ignored.
     */
    private fun onChildFragmentAttached(@Suppress("UNUSED_PARAMETER") manager: FragmentManager, fragment: Fragment) {
        if (fragment is OneDialogFragment) {
            fragment.setDismissListener { finishIfNavigationEmpty() }
        }
    }
}
