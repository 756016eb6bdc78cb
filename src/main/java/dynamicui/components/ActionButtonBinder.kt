/*
 * Binds one optional action to a view: a click hands that action to the listener, together with
 * the latest binding context merged with the global one.
 */
package dynamicui.components

import android.view.View
import app.binding.BindingContexts
import viewfactory.ViewFactory
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.OneAction

class ActionButtonBinder(
    private val view: View,
    private val action: OneAction?,
    private val actionListener: ViewFactory.ActionListener,
) : ViewFactory.BindableView {

    /**
     * Holds a fresh context until setBindingContext replaces it, so a click before binding uses
     * this default.
     */
    private var bindingContext: BindingContext = BindingContexts.createBindingContext()

    init {
        // With no action, no click listener is attached, so onViewClick only runs when action is
        // non-null.
        if (action != null) {
            view.setOnClickListener(::onViewClick)
        }
    }

    override fun unbind() {

    }

    override suspend fun setBindingContext(bindingContext: BindingContext) {
        this.bindingContext = bindingContext

        // The view only takes focus when it has an action to run.
        view.setFocusable(action != null)
    }

    private fun onViewClick(view: View) {
        actionListener.handleAction(
            action!!,
            this.bindingContext.withContext(GlobalBindingContext.current),
        )
    }
}
