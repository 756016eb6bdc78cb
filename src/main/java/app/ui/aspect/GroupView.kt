/*
 * Builds a flexbox container from a group model. The constructor maps growth, alignment, gravity
 * and wrap onto flexbox settings, works out padding, and creates each child through the view
 * factory before asking for one layout pass. Binding runs top-down: setBindingContext first
 * resolves the container's visibility and stops unless it is VISIBLE. Otherwise it binds the
 * action, applies the background colour, corner radius or gradient, and hands the context to every
 * bindable child. Unbind and recycle are passed on to the children. On focus, the group hands
 * focus to its first button, or else shows its own focus border, which is drawn over the children.
 */
package app.ui.aspect

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.core.view.children
import app.util.dpToPxInt
import app.util.parseHexColor
import com.google.android.flexbox.AlignContent
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import drawables.RoundedBorderDrawable
import dynamicui.components.ActionButtonBinder
import dynamicui.components.ContainerVisibilityDelegate
import dynamicui.components.DrawableFactory
import viewfactory.ViewFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.components.Positionable
import tv.accedo.one.core.model.components.RelativePosition
import tv.accedo.one.core.model.components.complex.ContainerComponent
import tv.accedo.one.core.model.components.defaultValues
import tv.accedo.one.core.model.components.layout.GroupComponent
import tv.accedo.one.core.model.components.template.ContainerTemplate
import tv.accedo.one.dynamicui.utils.ViewFactoryUtils
import ui.style.setCornerRadius

/**
 * GroupView is a container that groups multiple UI components and arranges them either
 * horizontally or vertically based on the specified growth direction. It supports
 * alignment, gravity, padding, margins, and optional focus handling.
 */
class GroupView (
    context: Context,
    containerComponent: ContainerComponent?,
    oneGroup: GroupComponent,
    emptyFeedTemplate: ContainerTemplate?,
    viewFactory: ViewFactory,
    actionListener: ViewFactory.ActionListener,
    private val pageProperties: Map<String, Any?>,
    private val containerProperties: Map<String, Any?>,
    private val itemTemplateProperties: Map<String, Any?>
) :
    FlexboxLayout(context), ViewFactory.BindableView {
    private val group = oneGroup
    private val template = emptyFeedTemplate
    private val viewFactory = viewFactory
    private val actionListener = actionListener
    /**
     * Decides the group's visibility from the binding context; setBindingContext does nothing
     * further unless this reports VISIBLE.
     */
    private val containerBinder = ContainerVisibilityDelegate(this, oneGroup, containerComponent)
    private val actionBinder = ActionButtonBinder(this, oneGroup.action, actionListener)

    /**
     * A focus border exists only for groups with an action. dispatchDraw paints it and
     * onFocusChanged toggles it, so groups without an action never show a focus outline.
     */
    private val focusDrawable =
        if (oneGroup.action != null) {
            RoundedBorderDrawable(
                this,
                pageProperties,
                containerProperties,
                itemTemplateProperties,
                oneGroup.applyCornerRadius,
            )
        } else {
            null
        }

    init {
        id = View.generateViewId()
        this.tag = oneGroup.id
        // Lets children draw beyond their own bounds and into this group's padding area.
        clipChildren = false
        clipToPadding = false
        // The view starts INVISIBLE, and nothing in the constructor makes it visible.
        visibility = INVISIBLE

        layoutParams = ViewFactoryUtils.createLayoutParams(context, oneGroup.relativeSizes, oneGroup.margins, oneGroup.weight)

        flexDirection = growthToFlexDirection(oneGroup.growth)
        alignItems = alignmentToAlignItems(oneGroup.alignment)
        justifyContent = gravityToJustifyContent(oneGroup.gravity)
        // Stretching of lines only matters when wrapping produces more than one line.
        alignContent = AlignContent.STRETCH
        flexWrap = wrapToFlexWrap(oneGroup.wrap)

        // Both flags come from the direction just set. They drive the padding swap and the zeroing
        // of weighted children's sizes below.
        val isHorizontal =
            flexDirection == FlexDirection.ROW || flexDirection == FlexDirection.ROW_REVERSE
        val isVertical =
            flexDirection == FlexDirection.COLUMN || flexDirection == FlexDirection.COLUMN_REVERSE

        // Each side is resolved with a default of 0 and then converted from dp to pixels.
        val paddingLeft = context.dpToPxInt(ViewFactoryUtils.resolveDimension(context, oneGroup.paddings.left, 0))
        val paddingTop = context.dpToPxInt(ViewFactoryUtils.resolveDimension(context, oneGroup.paddings.top, 0))
        val paddingRight = context.dpToPxInt(ViewFactoryUtils.resolveDimension(context, oneGroup.paddings.right, 0))
        val paddingBottom = context.dpToPxInt(ViewFactoryUtils.resolveDimension(context, oneGroup.paddings.bottom, 0))

        // When content is packed to the end of the main axis, the paddings on that axis swap sides.
        val effectivePaddingLeft = if (isHorizontal && justifyContent == JustifyContent.FLEX_END) paddingRight else paddingLeft
        // Only main-axis paddings swap. Example: a row with gravity END and paddings left 8, right
        // 16 gets left 16, right 8, while top and bottom stay as given.
        val effectivePaddingTop = if (isVertical && justifyContent == JustifyContent.FLEX_END) paddingBottom else paddingTop
        val effectivePaddingRight = if (isHorizontal && justifyContent == JustifyContent.FLEX_END) paddingLeft else paddingRight
        val effectivePaddingBottom = if (isVertical && justifyContent == JustifyContent.FLEX_END) paddingTop else paddingBottom

        setPadding(
            effectivePaddingLeft,
            effectivePaddingTop,
            effectivePaddingRight,
            effectivePaddingBottom,
        )

        // Children are created and appended in model order, so their flex order matches the
        // model's list.
        for (child in oneGroup.children) {
            val view = viewFactory.createView(context, child, template, actionListener, pageProperties, containerProperties, itemTemplateProperties)
            val layoutParams = view.layoutParams ?: generateDefaultLayoutParams()
            // Children that are not Positionable count as unweighted (weight 0).
            val weight = (child as? Positionable)?.weight ?: 0f
            // A weighted child gets 0 on the main axis, so weight rather than content sets its
            // size. For example, weight 1 in a row sets width 0 and keeps the height. This only
            // touches params the child already had; freshly generated defaults are left as they
            // are.
            view.layoutParams?.apply {
                this.width = if (weight > 0f && isHorizontal) 0 else this.width
                this.height = if (weight > 0f && isVertical) 0 else this.height
            }
            // Adding "in layout" skips a layout request per child; the single requestLayout after
            // the loop triggers one pass for all of them.
            addViewInLayout(view, -1, layoutParams, true)
        }
        requestLayout()
    }

    /**
     * The when has no else branch, so a new RelativePosition value will not compile until it is
     * mapped here.
     */
    private fun gravityToJustifyContent(
        gravity: RelativePosition,
    ): Int =
        when (gravity) {
            RelativePosition.START -> JustifyContent.FLEX_START
            RelativePosition.END -> JustifyContent.FLEX_END
            RelativePosition.CENTER -> JustifyContent.CENTER
        }

    /**
     * LEFT and UP reverse the main axis, so the first child sits at the right or bottom edge.
     */
    private fun growthToFlexDirection(growth: GroupComponent.Growth): Int =
        when (growth) {
            GroupComponent.Growth.RIGHT -> FlexDirection.ROW
            GroupComponent.Growth.LEFT -> FlexDirection.ROW_REVERSE
            GroupComponent.Growth.DOWN -> FlexDirection.COLUMN
            GroupComponent.Growth.UP -> FlexDirection.COLUMN_REVERSE
        }

    private fun alignmentToAlignItems(alignment: RelativePosition): Int =
        when (alignment) {
            RelativePosition.START -> AlignItems.FLEX_START
            RelativePosition.END -> AlignItems.FLEX_END
            RelativePosition.CENTER -> AlignItems.CENTER
        }

    private fun wrapToFlexWrap(wrap: Boolean): Int =
        when (wrap) {
            true -> FlexWrap.WRAP
            false -> FlexWrap.NOWRAP
        }

    /**
     * The container's own binder is released first, then each bindable child.
     */
    override fun unbind() {
        containerBinder.unbind()
        children.forEach {
            (it as? ViewFactory.BindableView)?.unbind()
        }
    }

    override suspend fun setBindingContext(bindingContext: BindingContext) {
        containerBinder.setBindingContext(bindingContext)
        // A hidden group skips styling, action binding and child binding entirely.
        if (containerBinder.visibility != VISIBLE) return

        actionBinder.setBindingContext(bindingContext)

        // The colour is translated and parsed off the main thread. The result is assigned after
        // withContext resumes in the caller's context.
        background =
            withContext(Dispatchers.Default) {
                ColorDrawable(bindingContext.tr(group.backgroundColor.colorValue).parseHexColor())
            }

        // The radius is derived from the container and item template properties.
        if (group.applyCornerRadius) {
            this.setCornerRadius(
                ViewFactoryUtils.cornerRadius(
                    context,
                    containerProperties,
                    itemTemplateProperties,
                    group.applyCornerRadius
                )
            )
        }
        // When the gradient's colour differs from the default transparent, the gradient replaces
        // the solid colour background set above.
        if (group.gradientProperty.oneColor.colorValue != defaultValues.transparentColor.colorValue) {
            background = withContext(Dispatchers.Default) {
                DrawableFactory.createGradientDrawable(group.gradientProperty)
            }
        }

        // Children are bound one after another; each suspend call finishes before the next child
        // starts.
        children.forEach {
            (it as? ViewFactory.BindableView)?.setBindingContext(bindingContext)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Drawing the border after the children keeps it on top of them.
        super.dispatchDraw(canvas)
        focusDrawable?.draw(canvas)
    }

    override fun onFocusChanged(
        gainFocus: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?
    ) {
        // Hand focus to the first button inside the group, if there is one.
        val focusables = getFocusables(direction)
        // Only OneButtonView instances qualify. When one is found, super is not called and the
        // group's own focus border is not toggled.
        val firstChoice = focusables.filterIsInstance<OneButtonView>().firstOrNull()
        if (firstChoice != null) {
            firstChoice.requestFocus()
        } else {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
            focusDrawable?.applyVisibility(gainFocus)
        }
    }

    /**
     * Recycling is passed to every bindable child after the group's own.
     */
    override fun onRecycle() {
        super.onRecycle()
        children.forEach {
            (it as? ViewFactory.BindableView)?.onRecycle()
        }
    }
}
