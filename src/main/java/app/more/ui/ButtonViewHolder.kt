/*
 * Shows a More-menu entry as one secondary-styled button. The style is applied once per holder,
 * and bind sets the label and click handler each time the holder is reused. Clicks go to the
 * shared itemClickListener along with the current adapter.
 */
package app.more.ui

import android.view.View
import android.view.ViewGroup
import app.more.MoreItemViewHolder
import app.ui.binding.ButtonBinding
import app.util.getLayoutInflater
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.datastore.AuthState
import tv.accedo.one.core.model.OneActionAuthenticate
import tv.accedo.one.core.model.components.basic.ButtonComponent
import tv.accedo.one.core.model.config.MoreItem
import ui.style.ButtonStyler

class ButtonViewHolder(parent: ViewGroup, val binding: ButtonBinding = getLayoutInflater(parent.context).run { ButtonBinding.inflate(this, parent, false) }) : MoreItemViewHolder(parent, binding.root) {

    init {
        binding.button.let { button -> ButtonStyler.applyDesign(button, ButtonComponent.Design.SECONDARY) }
    }

    override fun bind(item: MoreItem, bindingContext: BindingContext) {
        binding.button.run {
            // For an authenticate action, the label follows the inherited authState: LOGGED_IN
            // gives the logout text key, and any other state gives the login key. The item's own
            // title is ignored in this case.
            text = if (item.action is OneActionAuthenticate) bindingContext.getText(
                if (authState == AuthState.LOGGED_IN) {
                    "button.logout"
                } else {
                    "button.login"
                }
            ) else bindingContext.getText(bindingContext.resolveText(item.title))
            setOnClickListener { onButtonClick(item, it) }
        }
    }

    private fun onButtonClick(item: MoreItem, view: View) {
        // Nothing happens when the holder has no adapter or no listener is set. The clicked view
        // is not passed on.
        adapterOrNull?.let { itemClickListener?.invoke(it, item) }
    }
}
