/*
 * Welcome screen offering a choice between registering and logging in, used as the start screen
 * when "WELCOME" is requested and registration is enabled. It inflates its layout binding, and
 * onViewCreated sets translated labels, designs and click handlers on two buttons, then loads the
 * app logo into the close icon view. Each button follows an action in the authentication graph to
 * the registration or login screen.
 */
package tv.accedo.one.app.authentication.pages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import base.BaseFragment
import ui.style.applyDesign
import tv.accedo.one.app.R
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.basic.ButtonComponent
import tv.accedo.one.core.resource.ResourceLoader
import app.ui.binding.PlayerBottomBarBinding

class AuthWelcomeFragment : BaseFragment() {

    /**
     * Held only between onCreateView and onDestroyView, then cleared so the fragment does not keep
     * a destroyed view hierarchy.
     */
    private var binding: PlayerBottomBarBinding? = null

    private fun navigateToRegister(view: View) {
        // Action ids belong to this destination in the graph, so navigation only succeeds while
        // this fragment is the current destination.
        findNavController().navigate(R.id.action_authWelcomeFragment_to_fragmentRegistration)
    }

    private fun navigateToLogin(view: View) {
        findNavController().navigate(R.id.action_authWelcomeFragment_to_fragmentLogin)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = PlayerBottomBarBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding?.primaryButton?.let {
            it.setText(GlobalBindingContext.translate("button.register"))
            it.applyDesign(ButtonComponent.Design.SECONDARY)
            it.setOnClickListener { v ->
                navigateToRegister(v)
            }
        }

        binding?.secondaryButton?.let {
            it.setText(GlobalBindingContext.translate("button.login"))
            it.applyDesign(ButtonComponent.Design.PRIMARY)
            it.setOnClickListener { v ->
                navigateToLogin(v)
            }
        }

        // The close icon view shows the app logo here.
        binding?.closeIcon?.let {
            // with(ResourceLoader) brings the loadAppImage extension into scope for the image
            // view.
            with(ResourceLoader) {
                it.loadAppImage(
                    ResourceLoader.AppImage.APP_LOGO,
                )
            }
        }
    }
}
