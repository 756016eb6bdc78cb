/*
 * Builds a Material button from a ButtonComponent and binds its label and click action at run
 * time. The constructor sets layout, text style, design, icon and tint. Padding and the icon-only
 * round shape are applied later in a main-thread coroutine. bind evaluates the label, sets an
 * accessibility description and sends clicks to the ActionListener.
 */
package app.ui.aspect

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import com.google.android.material.button.MaterialButton
import dynamicui.components.VisibilityDelegate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import factory.ResourceMapper
import viewfactory.ViewFactory
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.OneActionAddToFavorites
import tv.accedo.one.core.model.OneActionPlay
import tv.accedo.one.core.model.OneActionRemoveFromFavorites
import tv.accedo.one.core.model.OneActionShare
import tv.accedo.one.core.model.components.RelativePosition
import tv.accedo.one.core.model.components.RelativeSize
import tv.accedo.one.core.model.components.basic.ButtonComponent
import tv.accedo.one.dynamicui.utils.ViewFactoryUtils
import ui.style.applyDesign
import ui.style.applyTextStyle
import ui.style.getPrimaryTextColor
import ui.style.getPromoTextColor
import ui.style.getSecondaryTextColor
import app.util.dpToPx
import app.util.isNetworkConnected
import app.util.textClassToStyle

open class OneButtonView(
    context: Context,
    private val buttonComponent: ButtonComponent,
    val actionListener: ViewFactory.ActionListener? = null,
) : MaterialButton(context), ViewFactory.BindableView {

    /**
     * Replaced on each bind; it holds the global context until then.
     */
    var bindingContext: BindingContext = GlobalBindingContext.current

    internal val visibilityDelegate = VisibilityDelegate(this, buttonComponent)

    /**
     * Used both as the normal button height and as the side of the square icon-only button.
     */
    val buttonHeight: Int = resources.getDimensionPixelSize(ResourceMapper.icon)
    val buttonIconHeight: Int = resources.getDimensionPixelSize(ResourceMapper.iconHeight)
    /**
     * The icon takes its design's text colour, so an icon-only button matches that design's text
     * colour.
     */
    val buttonComponentIconTint: ColorStateList =
        when (buttonComponent.design) {
            ButtonComponent.Design.PRIMARY -> getPrimaryTextColor(context)
            ButtonComponent.Design.SECONDARY -> getSecondaryTextColor(context)
            ButtonComponent.Design.PROMO -> getPromoTextColor(context)
        }
    init {
        val viewFactoryUtils = ViewFactoryUtils

        id = View.generateViewId()
        tag = buttonComponent.id

        // Starts hidden; nothing in this class makes it visible itself.
        visibility = View.GONE

        layoutParams = viewFactoryUtils.createLayoutParams(context, buttonComponent.relativeSizes, buttonComponent.margins, buttonComponent.weight).apply {
            height = buttonHeight
        }
        // CENTER_VERTICAL is always ORed in, so the label is vertically centred whatever alignment
        // maps to; TEXT_ALIGNMENT_GRAVITY then makes the text follow this gravity.
        gravity = viewFactoryUtils.toGravity(buttonComponent.alignment) or Gravity.CENTER_VERTICAL
        textAlignment = View.TEXT_ALIGNMENT_GRAVITY

        //Set text style
        this.applyTextStyle(textClassToStyle(buttonComponent.textClass))

        this.applyDesign(buttonComponent.design)
        isAllCaps = false
        elevation = 0F
        // Only buttons with an action take focus, matching bind, which attaches a click listener
        // only when an action exists.
        isFocusable = buttonComponent.action != null

        // A failed load gives no icon; otherwise the drawable is scaled to a square with
        // buttonIconHeight sides.
        icon = viewFactoryUtils.loadDrawable(context, buttonComponent.icon.value)?.let { drawable ->
            val sizedDrawable = viewFactoryUtils.sizeDrawable(
                context,
                drawable,
                buttonIconHeight,
                buttonIconHeight
            )
            sizedDrawable
        }
        // CENTER is treated like START.
        iconGravity = when (buttonComponent.icon.position) {
            RelativePosition.START, RelativePosition.CENTER -> MaterialButton.ICON_GRAVITY_TEXT_START
            RelativePosition.END -> MaterialButton.ICON_GRAVITY_TEXT_END
        }

        iconTint = buttonComponentIconTint

        maxLines = 1
        ellipsize = null
        // Spaces become non-breaking, so the single-line label is not split at spaces.
        transformationMethod = SpaceToNbspTransformation()

        // Dispatchers.Main posts this block, so it runs after construction, including any subclass
        // override of isIconOnly, and its layoutParams replace the ones set above.
        GlobalScope.launch(Dispatchers.Main) {
            if (isIconOnly()) {
                setPadding(0, 0, 0, 0)
            } else {
                // The horizontal default is ResourceMapper.size when an icon is set, otherwise
                // paddingDefault, and the vertical default is always paddingVertical. Each side's
                // configured padding goes to resolvePadding with that default.
                val defaultValueToUse = if (buttonComponent.icon.value.isNotEmpty()) {
                    ResourceMapper.size
                } else {
                    ResourceMapper.paddingDefault
                }
                setPadding(
                    viewFactoryUtils.resolvePadding(
                        context,
                        buttonComponent.paddings.left,
                        resources.getDimensionPixelSize(defaultValueToUse)
                    ),
                    viewFactoryUtils.resolvePadding(
                        context,
                        buttonComponent.paddings.top,
                        resources.getDimensionPixelSize(ResourceMapper.paddingVertical)
                    ),
                    viewFactoryUtils.resolvePadding(
                        context,
                        buttonComponent.paddings.right,
                        resources.getDimensionPixelSize(defaultValueToUse)
                    ),
                    viewFactoryUtils.resolvePadding(
                        context,
                        buttonComponent.paddings.bottom,
                        resources.getDimensionPixelSize(ResourceMapper.paddingVertical)
                    )
                )
            }

            if (isIconOnly()) {
                // Icon-only buttons get a fixed square size and a round background
                layoutParams = viewFactoryUtils.createFixedLayoutParams(
                    context,
                    buttonHeight,
                    buttonHeight,
                    buttonComponent.margins,
                    buttonComponent.weight,
                )
                iconPadding = 0
                // Only a GradientDrawable background is reshaped; any other background is left as
                // it is.
                val backgroundShape: GradientDrawable? = this@OneButtonView.background as? GradientDrawable
                backgroundShape?.shape = GradientDrawable.OVAL
                backgroundShape?.cornerRadius = context.dpToPx(90f).toFloat()
            }
        }
    }

    /**
     * Checks the raw value expression, not the bound text. For example, an icon set, an empty
     * value and both sizes FIT_CONTENT give true; any value or a fixed size gives false.
     */
    open fun isIconOnly(): Boolean {
        return buttonComponent.icon.value.isNotEmpty() && buttonComponent.value.isEmpty() && buttonComponent.relativeSizes.height == RelativeSize.FIT_CONTENT && buttonComponent.relativeSizes.width == RelativeSize.FIT_CONTENT
    }

    override suspend fun bind(bindingContext: BindingContext) {
        this.bindingContext = bindingContext
        visibilityDelegate.bind(bindingContext)

        // The expression is evaluated off the main thread; setText then runs back on the caller's
        // dispatcher.
        val text = withContext(Dispatchers.Default) {
            bindingContext.evaluate(buttonComponent.value)
        }
        setText(text)

        if (buttonComponent.action != null) {
            // An empty label falls back to a translated description for each listed action type;
            // other action types get none.
            contentDescription = if (this.text.isNullOrEmpty()) {
                when (buttonComponent.action) {
                    is OneActionPlay -> bindingContext.tr("button.play")
                    is OneActionShare -> bindingContext.tr("button.share")
                    is OneActionAddToFavorites -> bindingContext.tr("button.addToList")
                    is OneActionRemoveFromFavorites -> bindingContext.tr("button.removeFromList")
                    else -> null
                }
            } else {
                this.text
            }

            // Each bind replaces this listener; with no actionListener, a click does nothing.
            setOnClickListener {
                actionListener?.let { listener ->
                    if (buttonComponent.action is OneActionAddToFavorites || buttonComponent.action is OneActionRemoveFromFavorites) {
                        // Favorite toggles disable the button while online, blocking repeat taps;
                        // offline, the action still runs and the button stays enabled.
                        if (context.isNetworkConnected()) {
                            isEnabled = false
                        }
                    }
                    // The bound context is combined with the global context current at click time,
                    // not at bind time.
                    listener.handleAction(buttonComponent.action!!, bindingContext.withContext(GlobalBindingContext.current))
                }
            }
        }
    }

    override fun detach() {
        visibilityDelegate.detach()
    }
}
