/*
 * Works out a view's visibility from two optional conditions: the template component's and the
 * container's. Both are evaluated against the bound context merged with the global one. The view
 * is shown only when both pass. A missing condition counts as passing, and an evaluation error
 * hides the view.
 */
package dynamicui.components

import timber.log.Timber

import android.view.View
import app.binding.ConditionEvaluator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.OneComponent

internal class ContainerVisibilityDelegate(
    view: View,
    templateComponent: OneComponent,
    private val container: OneComponent?,
) : VisibilityDelegate(view, templateComponent) {
    override suspend fun setBindingContext(bindingContext: BindingContext) {
        // The context is stored before evaluation, so it is kept even when evaluation fails.
        this.bindingContext = bindingContext

        val templateCondition = component.visibility
        val containerCondition = container?.visibility

        // Conditions are evaluated on the Default dispatcher, and the result is applied after
        // withContext returns to the caller's context.
        val newVisibility = withContext(Dispatchers.Default) {
            try {
                val templateVisible = templateCondition?.let {
                    ConditionEvaluator.evaluateCondition(
                        it,
                        bindingContext.withContext(GlobalBindingContext.current),
                    )
                } ?: true
                val containerVisible = containerCondition?.let {
                    ConditionEvaluator.evaluateCondition(
                        it,
                        bindingContext.withContext(GlobalBindingContext.current),
                    )
                } ?: true

                // For example, if the template passes and the container fails, the view is GONE.
                if (templateVisible && containerVisible) View.VISIBLE else View.GONE
            } catch (exception: ConditionEvaluator.ConditionException) {
                Timber.w("Conditional visibility evaluation failed for the container. Falling back to invisible.\nTemplateCondition: $templateCondition\nContainerCondition: $containerCondition\nReason: ${exception.message}")
                // An exception from either condition hides the view.
                View.GONE
            }
        }

        visibility = newVisibility
    }
}
