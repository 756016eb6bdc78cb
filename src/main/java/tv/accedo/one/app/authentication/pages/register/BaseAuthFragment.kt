package tv.accedo.one.app.authentication.pages.register

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import activity.ActivityResultAware
import app.navigation.NavigationListener
import app.user3.ConfigRepository
import javax.inject.Inject
import tv.accedo.one.app.customview.textinput.OneInput
import tv.accedo.one.app.customview.textinput.OneInputCheckBox
import tv.accedo.one.app.customview.textinput.OneTextInputView
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.model.components.AuthDisplayComponent

/**
 * Base of the server-described forms (login, registration): builds the inputs of the form's
 * display list, enables the action button once every required input is valid, shows the server's
 * validation messages, and owns a back callback the screens turn on while a request runs.
 */
abstract class BaseAuthFragment : Fragment() {
    @Inject
    lateinit var configRepository: ConfigRepository

    @Inject
    lateinit var analytics: OneAnalytics

    @Inject
    lateinit var navigationListenerFactory: NavigationListener.Factory

    /** Swallows back while enabled. */
    val backPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = Unit
    }

    open fun getDividerView(): View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
    }

    /** Replaces the container's content with one input per "input" entry of [display]. */
    fun populateInputs(container: ViewGroup, actionButton: View, display: List<AuthDisplayComponent>) {
        container.removeAllViews()
        val navigationListener by lazy {
            navigationListenerFactory.create(
                requireContext(), findNavController(), (requireActivity() as ActivityResultAware).requestActivityForResult,
            )
        }
        val inputs = display.filter { it.type == AuthDisplayComponent.TYPE_INPUT }.map {
            if (it.variant == AuthDisplayComponent.VARIANT_CHECKBOX) {
                OneInputCheckBox(requireContext(), navigationListener, it)
            } else {
                OneTextInputView(requireContext(), it)
            }
        }
        inputs.forEach { container.addView(it) }
        val update = {
            actionButton.isEnabled = inputs.all {
                val state = it.validatorLiveData.value
                state == OneInput.ValidationState.VALID || (!it.isRequired() && state == OneInput.ValidationState.EMPTY)
            }
        }
        inputs.forEach { it.validatorLiveData.observe(viewLifecycleOwner) { update() } }
        update()
    }

    /** Shows each field's messages under the input with that key; the first one takes the focus. */
    fun showValidationErrors(container: ViewGroup, validation: Map<String, List<String>>) {
        var first = true
        container.children.filterIsInstance<OneTextInputView>().forEach { input ->
            validation[input.inputValue.first]?.takeIf { it.isNotEmpty() }?.let {
                input.showError(it.joinToString("\n"), requestFocus = first)
                first = false
            }
        }
    }

    /** Shows a message for the form as a whole below its inputs. */
    fun showValidationMessage(container: ViewGroup, message: String) {
        val view = container.findViewWithTag<TextView>(VALIDATION_MESSAGE_TAG)
            ?: TextView(container.context).also {
                it.tag = VALIDATION_MESSAGE_TAG
                container.addView(it)
            }
        view.text = message
        view.visibility = if (message.isEmpty()) View.GONE else View.VISIBLE
    }

    private companion object {
        const val VALIDATION_MESSAGE_TAG = "validationMessage"
    }
}
