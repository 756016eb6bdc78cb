package viewfactory

import android.content.Context
import android.view.View
import app.api.ApiResult
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.OneAction
import tv.accedo.one.core.model.components.OneComponent
import tv.accedo.one.core.model.components.complex.ContainerComponent
import tv.accedo.one.core.model.components.template.ContainerTemplate
import tv.accedo.one.core.model.components.template.ItemTemplateRule

/**
 * Creates the views of the dynamic UI from page components. The views it creates are
 * [BindableView]s and report user actions to an [ActionListener].
 */
abstract class ViewFactory {

    /** Receives the actions of the dynamic UI's views and the API errors they run into. */
    interface ActionListener {
        fun handleAction(oneAction: OneAction, bindingContext: BindingContext)

        fun handleApiError(errorResource: ApiResult.Failure<*>)
    }

    /** A view that is bound to a [BindingContext]; every step is optional. */
    interface BindableView {
        suspend fun setBindingContext(bindingContext: BindingContext) = bind(bindingContext)

        suspend fun bind(bindingContext: BindingContext) {}

        /** Applies what the last binding context gave (visibility and the like) to the view. */
        fun bind() = refresh()

        fun afterBind() {}

        fun unbind() {}

        fun detach() {}

        fun applyVisibility() {}

        fun refresh() {}

        fun release() {}

        fun onRecycle() {}

        /** Applies the binding again; a view holding bindable children does so for each of them. */
        fun rebindChildren() = bind()

        /** Fills the view once it comes on screen; a view that loads its own feed starts it. */
        fun populate() = activate()

        fun activate() {}

        fun onRebind() {}
    }

    /** Creates the view of [component]. */
    abstract fun createView(
        context: Context,
        component: OneComponent,
        emptyFeedTemplate: ContainerTemplate?,
        actionListener: ActionListener,
        pageProperties: Map<String, Any?>,
        containerProperties: Map<String, Any?> = emptyMap(),
        itemTemplateProperties: Map<String, Any?> = emptyMap(),
        containerComponent: ContainerComponent? = null,
    ): View

    /** Creates the view of an item template chosen by [template]. */
    abstract fun createView(
        context: Context,
        template: ItemTemplateRule,
        emptyFeedTemplate: ContainerTemplate?,
        actionListener: ActionListener,
        pageProperties: Map<String, Any?>,
        containerProperties: Map<String, Any?>,
        itemTemplateProperties: Map<String, Any?>,
    ): View

    /** Creates the view shown while more items load. */
    abstract fun createLoadingView(context: Context): View
}
