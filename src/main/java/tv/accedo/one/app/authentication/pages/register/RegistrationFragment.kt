/*
 * Runs the registration screen: it watches the view model's UI state and shows a spinner, builds
 * the input fields, shows validation errors or an error dialog, or on success tracks analytics and
 * then navigates onward or finishes the activity. The action button gathers values from the
 * OneInput children and dispatches a register request. Typed values are saved to a store scoped to
 * the auth graph on stop, and restored once an "input" state rebuilds the fields. The view binding
 * exists only between onCreateView and onDestroyView, and the state observer returns early while
 * it is null.
 */
package tv.accedo.one.app.authentication.pages.register

import dagger.hilt.android.AndroidEntryPoint
import account.ValidationException
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.navGraphViewModels
import args.RegistrationArgs
import app.binding.BindingContexts
import app.extensions.installSpanOverrides
import app.extensions.showResourceErrorDialog
import io.noties.markwon.Markwon
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.login.LoginFragmentArgs
import app.navigation2.ViewStateStore
import app.result.Result
import ui.style.ButtonStyler
import tv.accedo.one.app.R
import tv.accedo.one.app.customview.textinput.OneInput
import tv.accedo.one.app.dialogs.OneLegalDialogFragment
import tv.accedo.one.app.personalisation.PersonalisationDialogFragment
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.basic.ButtonComponent
import tv.accedo.one.core.resource.ResourceLoader
import app.ui.binding.ScreenEpgBinding
import app.user2.SettingsStore
import app.util.getViewThemeColor
import app.util.hasEnabledIap
import app.util.hideKeyboard

@AndroidEntryPoint(BaseAuthFragment::class)
class RegistrationFragment : Hilt_RegistrationFragment() {
    private val viewModel: RegistrationViewModel by viewModels()
    /**
     * Screen context with title "Register" and type "register", built on first use; it feeds both
     * the analytics events and every tr() lookup.
     */
    private val bindingContext: BindingContext by lazy {
        GlobalBindingContext.withElement(
            BindingContexts.createDictionary(
                "screen",
                mapOf(
                    "title" to "Register",
                    "type" to "register",
                )
            )
        )
    }
    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment holds no views after its
     * view is gone.
     */
    private var binding: ScreenEpgBinding? = null
    /**
     * Scoped to auth_graph, so saved input values outlive this fragment while the graph stays on
     * the back stack, for example across a trip to login and back.
     */
    private val inputTracker: ViewStateStore by navGraphViewModels(R.id.auth_graph)

    @Inject
    lateinit var appConfig: SettingsStore

    private val argsHolder: RegistrationArgs by navArgs()

    override fun getDividerView(): View? {
        return binding?.divider
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed.
        viewModel.uiState().observe(viewLifecycleOwner) { result ->
            val b = binding ?: return@observe
            // Back handling is switched off for every state except Loading, which turns it back
            // on.
            backPressedCallback.isEnabled = false
            activity?.hideKeyboard()
            when (result) {
                is Result.Loading -> {
                    b.spinner.visibility = View.VISIBLE
                    backPressedCallback.isEnabled = true
                }
                is Result.Failure -> {
                    b.spinner.visibility = View.GONE
                    // ValidationException errors are shown inline on the panel; any other failure
                    // hides the divider and opens a dialog instead.
                    when (val err = result.error.reason) {
                        is ValidationException -> {
                            getDividerView()?.visibility = View.VISIBLE
                            val validationErrors = err.response.error.validation
                            // The per-field list is used when it has entries; if it is empty, only
                            // the response's general message is shown.
                            if (validationErrors.isNotEmpty()) {
                                showValidationErrors(b.panel, validationErrors)
                            } else {
                                showValidationMessage(b.panel, err.response.message)
                            }
                        }

                        else -> {
                            getDividerView()?.visibility = View.GONE
                            requireActivity().showResourceErrorDialog(configRepository, result.error)
                        }
                    }
                }
                is Result.Success -> {
                    getDividerView()?.visibility = View.VISIBLE
                    b.spinner.visibility = View.GONE
                    val type = result.data.metadata.type

                    // Branches on the metadata type string; "notification" and any unmatched type
                    // change nothing beyond the spinner and divider.
                    when {
                        // Started in lifecycleScope, so this work is cancelled if the fragment's
                        // lifecycle ends first.
                        type == "success" -> lifecycleScope.launch(Dispatchers.Main) {
                            if (viewModel.isLoggedIn()) {
                                PersonalisationDialogFragment.showPersonalisationDialog(
                                    childFragmentManager,
                                    PersonalisationDialogFragment.UiMode.SEQUENCE
                                )
                            }
                            // The register event merges the screen context, the registration
                            // dictionary and the current global context.
                            analytics.track(
                                "action.register",
                                bindingContext
                                    .withElement(viewModel.registrationDictionary())
                                    .withContext(GlobalBindingContext.current)
                            )
                            this@RegistrationFragment.view?.visibility = View.GONE

                            // With IAP enabled, the flow continues to the next destination with
                            // the same item id and entitlement tags; otherwise the whole activity
                            // closes.
                            if (configRepository.getS3Config().hasEnabledIap()) {
                                findNavController().navigate(
                                    RegisterActions.create(
                                        argsHolder.itemId,
                                        argsHolder.entitlementTags
                                    )
                                )
                            } else {
                                requireActivity().finish()
                            }
                        }

                        type == "input" -> {
                            // Fields are built first and their saved values restored after,
                            // because restoreState works on the panel's current children.
                            populateInputs(b.panel, b.actionButton, result.data.display)
                            inputTracker.restoreState(b.panel.children)
                        }

                        type == "notification" -> {

                        }
                    }
                }
                null -> Unit
            }
        }
    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if (fragment is OneLegalDialogFragment) {
            fragment.setOnAcceptListener {
            }
            fragment.setOnCancelListener {
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ScreenEpgBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onPause() {
        // Hides the spinner when pausing, so it is not left showing on return.
        binding?.spinner?.visibility = View.GONE
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        analytics.track("screen.view", bindingContext)
    }

    override fun onStop() {
        super.onStop()
        // Saved here and read back by restoreState in the "input" branch.
        inputTracker.saveState(binding?.panel?.children)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The divider stays hidden until the first state arrives.
        getDividerView()?.visibility = View.GONE

        binding?.let { b ->
            b.spinner.applyColors(true)
            b.messageText?.text = bindingContext.tr("registration.pageTitle")
            b.actionButton.apply {
                text = bindingContext.tr("iap.selectYourPlan")
                // The button starts out disabled; this method itself never enables it.
                isEnabled = false
                ButtonStyler.applyDesign(this, ButtonComponent.Design.PRIMARY)
            }
            b.actionButton.setOnClickListener{
                // Each OneInput gives a key/value pair; if two inputs share a key, associate keeps
                // the last one.
                val inputValues =
                    b.panel.children
                        .filterIsInstance<OneInput>()
                        .associate { it.inputValue }
                viewModel.dispatch(RegistrationViewModel.RegistrationAction.RequestRegister(inputValues))
            }
            b.actionText.apply {
                // The login link translation is passed as an argument into the markdown template,
                // and the result is rendered into styled, clickable text.
                text = Markwon.builder(context).installSpanOverrides().build().toMarkdown(
                    bindingContext.tr("registration.loginLinkMD", bindingContext.tr("registration.loginLink"))
                )
                setLinkTextColor(
                    this.getViewThemeColor(R.color.purple)
                )
                visibility = View.VISIBLE
                setOnClickListener {
                    // If login opened this screen, popping back returns to that login screen
                    // instead of stacking a second one.
                    if(argsHolder.comingFrom == "LOGIN"){
                        findNavController().popBackStack()
                    } else {
                        // Otherwise it opens login and passes comingFrom "REGISTER" together with
                        // the current item and entitlement tags.
                        findNavController().navigate(R.id.loginFragment, LoginFragmentArgs(comingFrom = "REGISTER", entitlementTags = argsHolder.entitlementTags, itemId = argsHolder.itemId).toBundle())
                    }
                }
            }

            b.icon.run {
                // Loads the app logo into the header icon.
                ResourceLoader.loadAppImage(
                    imageView = this,
                    appImage = ResourceLoader.AppImage.APP_LOGO,
                )
            }
        }
    }
}
