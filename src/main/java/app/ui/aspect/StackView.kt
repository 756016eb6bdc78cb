/*
 * Stacks component views on top of one another inside a frame, building every child once at
 * construction through the view factory. Binding flows from the top down. setBindingContext
 * updates the action and container binders, stops if the container is not visible, and otherwise
 * binds each bindable child before setting its own description, background color and optional
 * corner radius. refresh and release also walk the bindable children after handling the stack
 * itself. When the stack has an action, a rounded border drawable is painted over the children and
 * shown only while the view has focus.
 */
package app.ui.aspect

import dynamicui.components.ActionButtonBinder as ActionBinder
import dynamicui.components.ContainerVisibilityDelegate as ContainerBinder
import ui.style.setCornerRadius
import app.util.parseHexColor
import viewfactory.ViewFactory
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.components.complex.ContainerComponent
import tv.accedo.one.core.model.components.layout.StackComponent
import tv.accedo.one.core.model.components.template.ContainerTemplate
import tv.accedo.one.dynamicui.utils.ViewFactoryUtils
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.children
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import drawables.RoundedBorderDrawable

/**
 * Stack layout that draws its child component views on top of each other.
 */
internal class StackView(
    context: Context,
    containerComponent: ContainerComponent?,
    oneStack: StackComponent,
    private val emptyFeedTemplate: ContainerTemplate?,
    viewFactory: ViewFactory,
    private val actionListener: ViewFactory.ActionListener,
    private val pageProperties: Map<String, Any>,
    private val containerProperties: Map<String, Any>,
    private val itemTemplateProperties: Map<String, Any>
) : FrameLayout(context), ViewFactory.BindableView {

    private val stackComponent = oneStack
    private val containerBinder = ContainerBinder(this, stackComponent, containerComponent)
    private val actionBinder = ActionBinder(this, stackComponent.action, actionListener)
    /**
     * Created only when the stack has an action; otherwise it is null and every use below is
     * skipped.
     */
    private val focusHighlight = stackComponent.action?.let {
        RoundedBorderDrawable(
            parent = this,
            pageProperties = pageProperties,
            containerProperties = containerProperties,
            itemTemplateProperties = itemTemplateProperties,
            applyCornerRadius = stackComponent.applyCornerRadius
        )
    }

    init {
        id = View.generateViewId()
        tag = oneStack.id
        layoutParams = ViewFactoryUtils.createLayoutParams(context, oneStack.relativeSizes, oneStack.contentWidth, oneStack.contentHeight, oneStack.aspectRatios, oneStack.margins, oneStack.weight)
        // The stack starts hidden, and this class never makes it visible itself.
        visibility = INVISIBLE

        // Create the children views up front.
        oneStack.children.forEach { child ->
            val childView = viewFactory.createView(
                context, child, emptyFeedTemplate,
                actionListener, pageProperties, containerProperties, itemTemplateProperties
            )
            // Children without their own layout params get the frame's default params.
            val layoutParams = if (childView.layoutParams == null) {
                generateDefaultLayoutParams()
            } else {
                childView.layoutParams
            }
            // Index -1 appends the child, so later children draw above earlier ones. Layout
            // requests are suppressed here and issued once after the loop.
            addViewInLayout(childView, -1, layoutParams, true)
        }

        requestLayout()
    }

    override fun refresh() {
        containerBinder.refresh()
        // Only children that implement BindableView are refreshed, and any other views are left
        // alone.
        this.children.forEach { child ->
            if (child is ViewFactory.BindableView) {
                child.refresh()
            }
        }
    }

    override suspend fun setBindingContext(bindingContext: BindingContext) {
        actionBinder.setBindingContext(bindingContext)
        containerBinder.setBindingContext(bindingContext)

        // A hidden container skips binding its children and its own appearance, so they keep
        // whatever the previous context set.
        if (containerBinder.visibility != VISIBLE) {
            return
        }

        // Children are bound one at a time, and each call suspends until that child finishes.
        this.children.forEach { child ->
            if (child is ViewFactory.BindableView) {
                child.setBindingContext(bindingContext)
            }
        }

        // The accessibility description comes from the item title expression in the bound context.
        contentDescription = withContext(Dispatchers.Default) {
            bindingContext.evaluate("{{item.title}}")
        }

        // The drawable is built on the background dispatcher and assigned once the call resumes.
        background = withContext(Dispatchers.Default) {
            ColorDrawable(bindingContext.evaluate(stackComponent.backgroundColor.colorValue).parseHexColor())
        }

        if (stackComponent.applyCornerRadius) {
            // The radius is derived from the container and item template properties.
            setCornerRadius(
                view = this,
                radius = ViewFactoryUtils.getCornerRadius(
                    context, containerProperties,
                    itemTemplateProperties, stackComponent.applyCornerRadius
                )
            )
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // The highlight is drawn after the children so it sits on top of them.
        focusHighlight?.draw(canvas)
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // The highlight is shown when focus is gained and hidden when it is lost.
        focusHighlight?.applyVisibility(gainFocus)
    }

    override fun release() {
        super<ViewFactory.BindableView>.release()
        // The stack releases itself before its bindable children.
        this.children.forEach { child ->
            if (child is ViewFactory.BindableView) {
                child.release()
            }
        }
    }
}
