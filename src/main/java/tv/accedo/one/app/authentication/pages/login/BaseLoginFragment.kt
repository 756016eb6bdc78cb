package tv.accedo.one.app.authentication.pages.login

import android.view.View
import android.view.ViewGroup
import tv.accedo.one.app.authentication.pages.register.BaseAuthFragment
import tv.accedo.one.core.model.components.AuthDisplayComponent

/**
 * The login form's base: the form machinery of [BaseAuthFragment] under the names the login
 * screen uses, with [rootView] as the content shown or hidden as a whole.
 */
abstract class BaseLoginFragment : BaseAuthFragment() {
    open val rootView: View? get() = null

    val backCallback get() = backPressedCallback

    override fun getDividerView(): View? = rootView

    fun renderInputs(container: ViewGroup, actionButton: View, display: List<AuthDisplayComponent>) =
        populateInputs(container, actionButton, display)

    fun showErrorMessage(container: ViewGroup, message: String) = showValidationMessage(container, message)
}
