/*
 * Shows a device-side sign-in panel for second-screen login: the view model supplies a URL, an
 * entry code and a QR image, and the user can switch to regular login or ask for a fresh code.
 * Polling runs only while the fragment is resumed, and it is also stopped before leaving for
 * login. The view model's state LiveData drives the state-dependent views. The binding exists only
 * between onCreateView and onDestroyView, so the observer and onViewCreated return early without
 * it. A successful login finishes the host activity, first showing a personalisation dialog when
 * user data is available.
 */
package tv.accedo.one.app.authentication.pages.secondscreenlogin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import app.binding.BindingContexts
import app.user3.ConfigRepository
import dagger.hilt.android.AndroidEntryPoint
import app.extensions.showChildResourceErrorDialog
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.login.LoginFragmentArgs
import secondscreen.BaseSecondScreenLoginFragment
import secondscreen.SecondScreenLoginFragmentArgs
import ui.style.ButtonStyler
import tv.accedo.one.app.R
import tv.accedo.one.app.personalisation.PersonalisationDialogFragment
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.basic.ButtonComponent
import tv.accedo.one.core.resource.ResourceLoader
import app.util.getViewColorWithOpacity
import app.util.getViewThemeColor
import app.ui.binding.FocusPanelBinding

/**
 * Hilt injects configRepository into this fragment before it is used.
 */
@AndroidEntryPoint(BaseSecondScreenLoginFragment::class)
class SecondScreenLoginFragment : Hilt_SecondScreenLoginFragment() {
    /**
     * Used only to resolve and show error dialogs for Error states.
     */
    @Inject
    lateinit var configRepository: ConfigRepository

    /**
     * Non-null only between onCreateView and onDestroyView; it is cleared there so views are not
     * held after the view is destroyed.
     */
    private var binding: FocusPanelBinding? = null
    private val viewModelLazy: SecondScreenLoginViewModel by viewModels()
    private val navArgsLazy: SecondScreenLoginFragmentArgs by navArgs()
    /**
     * Built on first translation lookup and reused afterwards; it adds a "screen" dictionary whose
     * title and type are both "secondScreenLogin".
     */
    private val bindingContextLazy by lazy {
        GlobalBindingContext.withElement(
            BindingContexts.createDictionary("screen",
                mapOf(
                    "title" to "secondScreenLogin",
                    "type" to "secondScreenLogin"
                )
            )
        )
    }

    /**
     * Polling stops first so no code is polled while the user is on the regular login screen.
     */
    private fun onLoginClick(view: View) {
        viewModelLazy.stopSecondScreenPolling()
        // Coming from LOGIN, popping back avoids stacking a second login screen. Otherwise login
        // opens with "SECOND_SCREEN_LOGIN" as its origin, and itemId and entitlementTags are
        // forwarded.
        if (navArgsLazy.comingFrom == "LOGIN") {
            findNavController().popBackStack()
        } else {
            findNavController().navigate(R.id.loginFragment, LoginFragmentArgs("SECOND_SCREEN_LOGIN", navArgsLazy.itemId, navArgsLazy.entitlementTags).toBundle())
        }
    }

    /**
     * Reached from the resume button, which is visible only after an ExpiredState.
     */
    private fun onNewCodeClick(view: View) {
        viewModelLazy.resetAndRestartFlow()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The observer is tied to viewLifecycleOwner, so it stops when the view is destroyed.
        viewModelLazy.state.observe(viewLifecycleOwner) { state ->
            val binding = binding ?: return@observe

            when (state) {
                is SecondScreenLoginViewModel.LoginUiState.Error -> {
                    binding.restartLoading.visibility=View.GONE
                    // The loading indicator is hidden first so it does not stay visible behind the
                    // dialog.
                    showChildResourceErrorDialog(configRepository, state.error)
                }
                is SecondScreenLoginViewModel.LoginUiState.EntryCodeArrived -> {
                    binding.restartLoading.visibility=View.GONE
                    // This hides the get-new-code button. resumeText then shows the URL,
                    // restartText the code, and restartSpinner the QR image.
                    binding.resume.visibility=View.GONE
                    binding.resumeText.apply{
                        text = state.data.secondScreen.url
                    }
                    binding.restartText.apply{
                        text = state.data.codeEntry.code
                    }
                    binding.restartSpinner.apply {
                        visibility = View.VISIBLE
                        with(ResourceLoader) {
                            loadImage(state.data.secondScreen.qrCodeUrl)
                        }
                    }
                    binding.restartSpinner.setBackgroundColor( binding.restartSpinner.getViewThemeColor(R.color.page_foreground))
                }
                is SecondScreenLoginViewModel.LoginUiState.ExpiredState -> {
                    // The get-new-code button returns and the QR image is hidden. The code text is
                    // replaced by the expired message, while restartLoading keeps its visibility.
                    binding.resume.visibility=View.VISIBLE
                    binding.restartSpinner.visibility=View.GONE
                    binding.restartText.apply {
                        text = bindingContextLazy.tr("authentication.secondScreen.onDevice.error.expired")
                    }
                }
                is SecondScreenLoginViewModel.LoginUiState.LoadingState -> {
                   binding.restartLoading.visibility=View.VISIBLE
                }
                is SecondScreenLoginViewModel.LoginUiState.LoginSucceededState -> {
                    // isUserDataAvailable is awaited inside a main-dispatcher coroutine. The
                    // activity is finished right after the dialog is requested, using the binding
                    // captured when this state arrived.
                    lifecycleScope.launch(Dispatchers.Main) {
                        if (viewModelLazy.isUserDataAvailable()) {
                            PersonalisationDialogFragment.showPersonalisationDialog(childFragmentManager, PersonalisationDialogFragment.UiMode.SEQUENCE)
                        }
                        binding.restartLoading.visibility=View.GONE
                        requireActivity().finish()
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment attaches the returned root itself.
        binding = FocusPanelBinding.inflate(
            inflater,
            container,
            false
        )
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onPause() {
        super.onPause()
        // The loading indicator is hidden and polling halts while paused; onResume starts polling
        // again.
        binding?.restartLoading?.visibility = View.GONE
        viewModelLazy.stopSecondScreenPolling()
    }

    override fun onResume() {
        super.onResume()
        viewModelLazy.startSecondScreenPolling()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binding = binding ?: return
        binding.close.apply {
            //Load the App logo
            with(ResourceLoader) {
                // The app logo is loaded into the close view at 180 by 60.
                loadAppImage(
                    ResourceLoader.AppImage.APP_LOGO,
                    width = 180,
                    height = 60
                )
            }
        }
        // Both action buttons share the primary design.
        val design = ButtonComponent.Design.PRIMARY

        binding.stop.apply {
            ButtonStyler.applyDesign(this, design)
            text = bindingContextLazy.tr("button.loginWithRemote")

            setOnClickListener { v ->
                onLoginClick(v)
            }
        }

        binding.resume.apply {
            ButtonStyler.applyDesign(this, design)
            text = bindingContextLazy.tr("button.getNewCode")

            setOnClickListener { v ->
                onNewCodeClick(v)
            }
        }
        binding.header.apply {
            text = bindingContextLazy.tr("authentication.secondScreen.onDevice.title")
            // Each static label uses page_foreground at 90% opacity.
            setTextColor(this.getViewColorWithOpacity(R.color.page_foreground, 0.9f))
        }

        binding.poster.apply {
            text = bindingContextLazy.tr("authentication.secondScreen.onDevice.goToUrl")
            setTextColor(this.getViewColorWithOpacity(R.color.page_foreground, 0.9f))
        }
        binding.restart.apply {
            text = bindingContextLazy.tr("authentication.secondScreen.onDevice.enterCode")
            setTextColor(this.getViewColorWithOpacity(R.color.page_foreground, 0.9f))
        }
        binding.stopText.apply {
            text = bindingContextLazy.tr("authentication.secondScreen.onDevice.signInInformation")
            setTextColor(this.getViewColorWithOpacity(R.color.page_foreground, 0.9f))
        }
    }
}
