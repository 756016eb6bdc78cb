/*
 * Drives a login screen. onViewCreated builds the links and the login button, which sends the
 * typed values to LoginViewModel. The observer in onActivityCreated then reacts to each uiState
 * result. The view binding exists only between onCreateView and onDestroyView, so every callback
 * reaches it through a null check. A "success" result may open a personalisation dialog, then
 * records a login event and finishes the activity. API validation failures are shown inline, and
 * every other failure is shown in a resource error dialog.
 */
package tv.accedo.one.app.authentication.pages.login

import dagger.hilt.android.AndroidEntryPoint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import app.binding.createDictionary
import app.extensions.installSpanOverrides
import app.extensions.showChildErrorDialog
import app.extensions.showResourceErrorDialog
import io.noties.markwon.Markwon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.login.LoginFragmentArgs
import account.ValidationException as ApiException
import registration.RegistrationArgs
import app.result.Result
import secondscreen.SecondScreenArgs
import ui.style.applyDesign
import tv.accedo.one.app.R
import tv.accedo.one.app.customview.textinput.OneInput
import tv.accedo.one.app.personalisation.PersonalisationDialogFragment
import app.binding.BindingContexts
import tv.accedo.one.core.model.components.basic.ButtonComponent
import tv.accedo.one.core.resource.ResourceLoader
import app.util.getViewThemeColor
import app.util.hideKeyboard
import app.util.isForgotPasswordEnabled
import app.util.isRegistrationEnabled
import app.util.localize
import app.ui.binding.ScreenDetailBinding
import tv.accedo.one.core.databinding.GlobalBindingContext

@AndroidEntryPoint(BaseLoginFragment::class)
class LoginFragment : Hilt_LoginFragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment keeps no views after they
     * are destroyed.
     */
    private var binding: ScreenDetailBinding? = null
    private val viewModel: LoginViewModel by viewModels()
    private val args: LoginFragmentArgs by navArgs()
    /**
     * Created on first use and shared by every tr lookup and both analytics events, with the
     * screen described as title "Login" and type "login".
     */
    private val bindingContext by lazy {
        BindingContexts.createBindingContext(
            createDictionary(
                "screen", mapOf(
                    "title" to "Login",
                    "type" to "login"
                )
            )
        )
    }

    /**
     * Resolves to the binding's divider rather than its root, and to null when no view exists, so
     * visibility changes made through it do nothing after onDestroyView.
     */
    override val rootView get() = binding?.divider

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // onActivityCreated runs after onViewCreated, so the inputs panel and buttons are already
        // set up when Init is dispatched and the observer is attached.
        viewModel.dispatch(LoginViewModel.LoginAction.Init)

        viewModel.uiState.observe(viewLifecycleOwner) { result ->
            val b = binding ?: return@observe

            // Each emission disables the back callback, and only the Loading branch enables it
            // again, so back is intercepted only while a request is pending.
            backCallback.isEnabled = false
            activity?.hideKeyboard()

            when (result) {
                is Result.Success -> {
                    rootView?.visibility = View.VISIBLE
                    b.spinner.visibility = View.GONE

                    // "input" renders the fields described by display into leftPanel together with
                    // the action button. "notification" and any other type only reveal the content
                    // and hide the spinner.
                    when (result.data.metadata.type) {
                        "success" -> lifecycleScope.launch(Dispatchers.Main) {
                            if (viewModel.isRememberMeEnabled()) {
                                PersonalisationDialogFragment.showPersonalisationDialog(childFragmentManager, PersonalisationDialogFragment.UiMode.SEQUENCE)
                            }

                            analytics.track("action.login", bindingContext.withElement(viewModel.buildLoginRequest()).withContext(GlobalBindingContext.current))
                            requireActivity().finish()
                        }
                        "input" -> {
                            renderInputs(b.leftPanel, b.actionButton, result.data.display)
                        }
                        "notification" -> {
                        }
                    }
                }
                is Result.Loading -> {
                    b.spinner.visibility = View.VISIBLE

                    backCallback.isEnabled = true
                }
                is Result.Failure -> {
                    b.spinner.visibility = View.GONE

                    // An ApiException, an alias of account.ValidationException, keeps the form
                    // visible. It shows per-field messages when the validation list is non-empty,
                    // and the response's general message otherwise.
                    when (val throwable = result.error.reason) {
                        is ApiException -> {
                            rootView?.visibility = View.VISIBLE

                            val httpError = throwable.response.error
                            if (httpError.validation.isNotEmpty()) {
                                showValidationErrors(b.leftPanel, httpError.validation)
                            } else {
                                showErrorMessage(b.leftPanel, throwable.response.message)
                            }
                        }
                        else -> {
                            // Any other error hides the content and shows a dialog built from the
                            // config repository and the whole error.
                            rootView?.visibility = View.GONE
                            requireActivity().showResourceErrorDialog(configRepository, result.error)
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = ScreenDetailBinding.inflate(inflater, container, false).also {
        binding = it
    }.root

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onPause() {
        // Hides the spinner before the base pause handling runs. A later Loading result shows it
        // again.
        binding?.spinner?.visibility = View.GONE
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        analytics.track("screen.view", bindingContext)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The content stays hidden until a Success result or an ApiException failure reveals it.
        rootView?.visibility = View.GONE

        binding?.let { b ->
            b.spinner.applyColors(shouldOverlay = true)
            b.footnoteText?.text = bindingContext.tr("login.pageTitle")
            b.actionButton.run {
                text = bindingContext.tr("button.login")
                this.applyDesign(ButtonComponent.Design.PRIMARY)
                // The button starts disabled, and nothing in this class enables it.
                isEnabled = false
                setOnClickListener {
                    // Reads the OneInput children of leftPanel in layout order. toMap treats each
                    // inputValue as a key/value pair, so if two inputs share a key, the later one
                    // wins.
                    val inputs = b.leftPanel.children.filterIsInstance<OneInput>().toList()
                    val inputValues = inputs.map { it.inputValue }.toMap()
                    viewModel.dispatch(LoginViewModel.LoginAction.RequestLogin(inputValues))
                }
            }
            // Forgot password link.
            b.actionText.run {
                // The forgot-password link is shown only when the S3 config enables it. A click
                // opens a translated dialog and does not navigate.
                visibility = if (configRepository.getS3Config().isForgotPasswordEnabled()) View.VISIBLE else View.GONE
                text = bindingContext.tr("login.forgotPasswordLink")
                setTextColor(this.getViewThemeColor(R.color.link))
                setOnClickListener {
                    showChildErrorDialog(
                        titleKey = "login.forgotPasswordLink",
                        messageKey = "forgotPassword.simpleDialog.message",
                        buttonKey = "button.dismiss",
                    )
                }
            }

            b.primaryText.run {
                val plugins = Markwon.builder(context).installSpanOverrides().build()
                // Uses the "login.registerLinkMD" translation with the "login.registerLink"
                // translation passed in. The result is rendered as Markdown with the span
                // overrides installed.
                text = plugins.toMarkdown(bindingContext.tr(
                    "login.registerLinkMD", bindingContext.tr("login.registerLink")
                ))
                setLinkTextColor(this.getViewThemeColor(R.color.accent))
                setTextColor(this.getViewThemeColor(R.color.link))
                setOnClickListener {
                    // If this screen was opened from registration, a pop returns there instead of
                    // pushing another registration screen. Otherwise it navigates with origin
                    // "LOGIN" and the same itemId and entitlementTags.
                    if (args.comingFrom == "REGISTER") {
                        findNavController().popBackStack()
                    } else {
                        findNavController().navigate(R.id.action_login_to_register, RegistrationArgs("LOGIN", args.itemId, args.entitlementTags).toBundle())
                    }
                }

                visibility = if (configRepository.getS3Config().isRegistrationEnabled()) View.VISIBLE else View.GONE
            }

            ResourceLoader.loadAppImage(
                b.icon, ResourceLoader.AppImage.APP_LOGO)

            b.secondaryText?.let {
                // secondaryText is nullable, so this block is skipped when the view is absent.
                // When present, its visibility follows the onSecondScreen login flag. Its click
                // also pops back when this screen came from second-screen login, to avoid stacking
                // the two screens.
                it.visibility = if (configRepository.getConfig().featureConfig.authentication.standard.login.onSecondScreen) View.VISIBLE else View.GONE
                it.text = bindingContext.tr("button.loginOnOtherDevice")
                it.setTextColor(it.getViewThemeColor(R.color.link))
                it.setOnClickListener {
                    if (args.comingFrom == "SECOND_SCREEN_LOGIN") {
                        findNavController().popBackStack()
                    } else {
                        findNavController().navigate(R.id.action_login_to_second_screen_login, SecondScreenArgs("LOGIN", args.itemId, args.entitlementTags).toBundle())
                    }
                }
            }
        }
    }
}
