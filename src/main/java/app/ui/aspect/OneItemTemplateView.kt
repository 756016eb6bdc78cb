/*
 * Wraps one child view, built by the view factory from the item template's component, in a
 * full-width frame tagged with the template id, and forwards bind and binding-context updates to
 * that child when it is bindable. Before forwarding, the context gains watch progress from the
 * user data store and, if it has no container entry, a "container" dictionary made from the
 * container properties. A VisibilityDelegate drives visibility, and a rounded border is painted
 * over the children and switched on focus changes.
 */
package app.ui.aspect

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import app.binding.BindingContexts
import app.device.FeatureFlags
import viewfactory.ViewFactory
import app.user2.UserDataStore
import app.util.addWatchProgress
import app.util.mergeElement
import dynamicui.components.TemplateReporter
import dynamicui.components.VisibilityDelegate
import drawables.RoundedBorderDrawable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.components.defaultValues
import tv.accedo.one.core.model.components.template.ContainerTemplate
import tv.accedo.one.core.model.components.template.ItemTemplateRule

class OneItemTemplateView(
    context: Context,
    private val oneTemplate: ItemTemplateRule,
    private val emptyFeedTemplate: ContainerTemplate?,
    private val userDataStore: UserDataStore,
    viewFactory: ViewFactory,
    actionListener: ViewFactory.ActionListener,
    pageProperties: Map<String, Any?>,
    private val containerProperties: Map<String, Any?>,
) : FrameLayout(context), ViewFactory.BindableView {
    private val childViewLazy = lazy {
        viewFactory.createView(context, oneTemplate.itemTemplate.component, emptyFeedTemplate, actionListener, pageProperties, containerProperties, oneTemplate.properties)
    }
    private val childView: View
        get() =
            childViewLazy.value

    private val bindingHelper = VisibilityDelegate(this, oneTemplate)
    private val backgroundDrawer = RoundedBorderDrawable(this, pageProperties, containerProperties, oneTemplate.properties, defaultValues.applyCornerRadius)

    /**
     * Runs after the delegate and drawer initializers above; reading childView here forces the
     * factory call, so the child exists and is attached from construction on.
     */
    init {
        id = View.generateViewId()
        tag = oneTemplate.id
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        childView.id = View.generateViewId()
        addView(childView)
    }

    override fun bind() {
        bindingHelper.bind()
        (childView as? ViewFactory.BindableView)?.bind()
        // Reporting happens only when the item-template log flag is on, and only after the
        // delegate and child have bound.
        if (FeatureFlags.itemTemplateLogs) {
            TemplateReporter.reportTemplate(this, oneTemplate, OneItemTemplateView::class.java.simpleName)
        }
    }

    override suspend fun setBindingContext(bindingContext: BindingContext) {
        val mergedContext = bindingContext.addWatchProgress(userDataStore)
        // Add container properties into the dictionary in case it does not have a default container dictionary.
        if (mergedContext.evaluate("{{container}}") == "") {
            withContext(Dispatchers.Default) {
                mergedContext.mergeElement(BindingContexts.createDictionary("container", containerProperties))
            }
        }

        // Visibility is decided from the merged context, so its rules can use watch progress and
        // container values.
        bindingHelper.updateVisibility(mergedContext)
        (childView as? ViewFactory.BindableView)?.setBindingContext(mergedContext)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Drawing after super.dispatchDraw puts the border on top of the children.
        backgroundDrawer.draw(canvas)
    }

    override fun onFocusChanged(
        gainFocus: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?,
    ) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // The border drawer gets true when focus is gained and false when it is lost.
        backgroundDrawer.applyVisibility(gainFocus)
    }
}
