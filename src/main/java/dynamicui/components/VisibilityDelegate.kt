package dynamicui.components

import android.graphics.Rect
import android.view.FocusFinder
import android.view.View
import android.view.ViewGroup
import app.binding.ConditionEvaluator
import app.util.clearRootFocus
import viewfactory.ViewFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.logging.Logger
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.settingsBindingContext
import tv.accedo.one.core.model.components.OneComponent
import ui.style.screenRect

/**
 * Delegate for handling component visibility.
 *
 * @property view view
 * @property component component definition
 */
internal open class VisibilityDelegate(
    internal val view: View,
    internal val component: OneComponent,
) : ViewFactory.BindableView {
    var bindingContext: BindingContext? = null
    var visibility = view.visibility

    /**
     * Focus is moved while the old visibility still applies, so the focused view's position is
     * still valid.
     */
    override fun applyVisibility() {
        if (view.visibility != visibility) {
            // Try to save focus
            restoreFocus()

            view.visibility = visibility
        }
        // The view is re-enabled on every call, whatever the visibility.
        view.isEnabled = true
    }

    override suspend fun setBindingContext(bindingContext: BindingContext) {
        this.bindingContext = bindingContext

        val conditionalVisibility = component.visibility
        // The condition is only evaluated and stored here; applyVisibility applies it to the view
        // later.
        visibility =
            withContext(Dispatchers.Default) {
                try {
                    if (conditionalVisibility != null) {
                        val conditionResult =
                            ConditionEvaluator.evaluateCondition(
                                condition = conditionalVisibility,
                                context = bindingContext.withContext(settingsBindingContext),
                            )

                        if (conditionResult) View.VISIBLE else View.GONE
                    } else {
                        View.VISIBLE
                    }
                } catch (ex: ConditionEvaluator.ConditionException) {
                    Logger.warn(
                        "Conditional visibility evaluation failed. Falling back to invisible.\n" +
                            "Condition: ${component.visibility}\n" +
                            "Reason: ${ex.message}",
                    )
                    // A condition that cannot be evaluated hides the component.
                    View.GONE
                }
            }
    }

    /** Applies the visibility last evaluated. */
    override fun refresh() = applyVisibility()

    /** Evaluates the visibility condition in [bindingContext] and applies the result. */
    suspend fun updateVisibility(bindingContext: BindingContext) {
        setBindingContext(bindingContext)
        applyVisibility()
    }

    override suspend fun bind(bindingContext: BindingContext) = updateVisibility(bindingContext)

    /**
     * Restore focus to some other view.
     */
    fun restoreFocus() {
        // Focus only needs moving when the view is about to be hidden and holds focus.
        if (visibility == View.VISIBLE) return
        if (!view.hasFocus()) return

        val focusedView = view.findFocus() ?: return
        val root = focusedView.rootView as ViewGroup

        // Try to query next focus from rect
        // Move the focus rect to right for the search
        val originalRect = focusedView.screenRect()
        // The rect is moved one width plus 1 px to the right. A leftward search from there favours
        // a view just right of the old focus.
        val focusRect =
            Rect(originalRect).apply {
                left = originalRect.left + originalRect.width() + 1
                right = originalRect.right + originalRect.width() + 1
            }

        // Clear focus
        focusedView.clearRootFocus()

        // Delay finding new focus until the view has been updated
        val context = view
        // The search is posted so it runs after the new visibility is applied, and the hidden view
        // is no longer a candidate.
        context.post {
            focusNextFromRect(root, focusRect)
        }
    }

    /**
     * Find next focus.
     *
     * @param root root view group
     * @param heuristicLocation location to use for search
     */
    private fun focusNextFromRect(
        root: ViewGroup,
        heuristicLocation: Rect,
    ) {
        // Try to focus the closest on the right first, given the position of the original
        val next =
            FocusFinder.getInstance().findNextFocusFromRect(
                root,
                heuristicLocation,
                View.FOCUS_LEFT,
            )

        // Focus the closest view
        next?.requestFocus()
    }
}
