/*
 * Runs a delegated login screen that shows a portal URL and an authorization code for the user to
 * enter on a second device. The fragment only renders state: it starts second-screen polling in
 * the view model when resumed, stops it when paused, and reacts to each LoginState posted to
 * viewModel.state. Loading shows placeholders, SecondScreenLogin shows the URL and spaced code,
 * Error hides the buttons and shows a child error dialog, and Idle checks authentication before
 * leaving. The view binding exists only between onCreateView and onDestroyView, so every use is
 * null-checked.
 */
package tv.accedo.one.app.authentication.pages.login.tve.delegated

import dagger.hilt.android.AndroidEntryPoint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import base.BaseFragment
import app.user3.ConfigRepository
import tv.accedo.one.app.R
import tv.accedo.one.app.dialogs.OneDialogFragment
import app.extensions.finishIfNavigationEmpty
import app.extensions.showChildResourceErrorDialog
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ui.style.ButtonStyler
import tv.accedo.one.app.authentication.pages.login.tve.delegated.TveDelegatedLoginViewModel.LoginState.Error
import tv.accedo.one.app.authentication.pages.login.tve.delegated.TveDelegatedLoginViewModel.LoginState.IdleState
import tv.accedo.one.app.authentication.pages.login.tve.delegated.TveDelegatedLoginViewModel.LoginState.LoadingState
import tv.accedo.one.app.authentication.pages.login.tve.delegated.TveDelegatedLoginViewModel.LoginState.SecondScreenLogin
import tv.accedo.one.app.personalisation.PersonalisationDialogFragment
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.basic.ButtonComponent
import app.util.getViewThemeColor
import app.util.getViewColorWithOpacity
import app.util.setTextWithFadeIn
import app.ui.binding.DialogBinding

/**
 * Hilt generates Hilt_TveDelegatedLoginFragment on top of BaseFragment and injects the fields
 * before onCreate runs.
 */
@AndroidEntryPoint(BaseFragment::class)
class TveDelegatedLoginFragment : Hilt_TveDelegatedLoginFragment() {

    /**
     * Used only to build the error dialog when the state is Error.
     */
    @Inject
    lateinit var configRepository: ConfigRepository

    /**
     * Scoped to this fragment by viewModels(), so its state and polling survive configuration
     * changes of the view.
     */
    private val viewModel: TveDelegatedLoginViewModel by viewModels()

    /**
     * Non-null only while a view exists; observers and listeners must tolerate null.
     */
    private var binding: DialogBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any OneDialogFragment attached as a child, such as one shown on error, ends this
        // screen when dismissed.
        childFragmentManager.addFragmentOnAttachListener { _, fragment ->
            if (fragment is OneDialogFragment) {
                // finishes the attached dialog itself once it is dismissed
                fragment.setDismissListener {
                    finishIfNavigationEmpty()
                }
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        return DialogBinding.inflate(inflater, container, false).let {
            binding = it
            it.root
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the reference lets the old view be collected while the fragment instance lives
        // on, for example on the back stack.
        binding = null
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume so polling runs only while the screen is in the foreground.
        viewModel.stopSecondScreenPolling()
    }

    override fun onResume() {
        super.onResume()
        viewModel.startSecondScreenPolling()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // both colors come from the same color resource, the first one with reduced opacity
        val colorPrimary = view.getViewColorWithOpacity(R.color.page_foreground, 0.9f)
        val colorOnPrimary = view.getViewThemeColor(R.color.page_foreground)

        binding?.footerText?.apply {
            text = GlobalBindingContext.translate("login.tve.urlPrompt")
            setTextColor(colorPrimary)
        }
        binding?.header?.apply {
            text = "..."
            setTextColor(colorOnPrimary)
        }

        binding?.message?.apply {
            text = GlobalBindingContext.translate("login.tve.codePrompt")
            setTextColor(colorPrimary)
        }
        binding?.title?.apply {
            text = "..."
            setTextColor(colorOnPrimary)
        }

        binding?.detail?.apply {
            text = GlobalBindingContext.translate("login.tve.instructions")
            setTextColor(colorPrimary)
        }

        binding?.button1?.apply {
            text = GlobalBindingContext.translate("login.tve.buttonNewCode")
            ButtonStyler.applyDesign(this, ButtonComponent.Design.PRIMARY)
            // Requesting a new code reuses the same polling start as onResume.
            setOnClickListener { viewModel.startSecondScreenPolling() }
        }

        binding?.button2?.apply {
            text = GlobalBindingContext.translate("button.cancel")
            ButtonStyler.applyDesign(this, ButtonComponent.Design.SECONDARY)
            setOnClickListener { finishIfNavigationEmpty() }
        }

        // Tied to viewLifecycleOwner, so the observer is removed with the view and re-added when a
        // new one is created.
        viewModel.state.observe(viewLifecycleOwner) { renderState ->

            val binding = this@TveDelegatedLoginFragment.binding ?: return@observe

            when (renderState) {
                is LoadingState -> {
                    binding.header.setTextWithFadeIn("...")
                    binding.title.setTextWithFadeIn("...")
                }
                is SecondScreenLogin -> {
                    binding.header.setTextWithFadeIn(renderState.secondScreen.portalUrl)
                    // Spaces out each character of the code for readability, for example "AB12"
                    // becomes "A B 1 2".
                    binding.title.setTextWithFadeIn(renderState.secondScreen.authorizationCode.toList().joinToString(" "))
                }
                is Error -> {
                    // Hiding the buttons leaves only the error dialog; dismissing it ends the
                    // screen through the attach listener set in onCreate.
                    binding.buttons.visibility = View.GONE
                    showChildResourceErrorDialog(configRepository, renderState.error)
                }
                is IdleState -> {
                    // The lifecycleScope coroutine is cancelled if the fragment is destroyed
                    // before the check completes.
                    lifecycleScope.launch(Dispatchers.Main) {
                        if (viewModel.isAuthenticated()) {
                            PersonalisationDialogFragment.showPersonalisationDialog(childFragmentManager,
                                    PersonalisationDialogFragment.UiMode.SEQUENCE)
                        }
                        // Runs whether or not the user is authenticated, right after the
                        // personalisation dialog is requested.
                        finishIfNavigationEmpty()
                    }
                }
            }
        }
    }
}
