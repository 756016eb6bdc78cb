package ui.style

import android.graphics.Typeface
import androidx.appcompat.widget.AppCompatButton
import app.util.theme
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.basic.ButtonComponent
import tv.accedo.one.core.model.config.Button

/**
 * Applies the background, text colors and font weight of the given [design] to this button.
 *
 * @param [design] The [ButtonComponent.Design] to apply to the button.
 */
fun AppCompatButton.applyDesign(design: ButtonComponent.Design) {
    // This when covers every design. A new design needs a branch here and at the text color below.
    // Without a clause in the bold check, it just stays regular weight.
    background = when (design) {
        ButtonComponent.Design.PRIMARY -> createPrimaryButtonBackground(context)
        ButtonComponent.Design.SECONDARY -> createSecondaryButtonBackground(context)
        ButtonComponent.Design.PROMO -> createPromoButtonBackground(context)
    }

    // Clear the default tint and state animator so the custom background is shown as is.
    backgroundTintList = null
    stateListAnimator = null

    val stateColorList = when (design) {
        ButtonComponent.Design.PRIMARY -> getPrimaryTextColor(context)
        ButtonComponent.Design.SECONDARY -> getSecondaryTextColor(context)
        ButtonComponent.Design.PROMO -> getPromoTextColor(context)
    }

    setTextColor(stateColorList)

    // The typeface is only ever made bold here, never reset. A button restyled from a bold design
    // to a non-bold one keeps its bold typeface.
    if ((design == ButtonComponent.Design.PRIMARY && GlobalBindingContext.current.theme.button.primary.fontWeight == Button.ButtonWeight.BOLD) ||
        (design == ButtonComponent.Design.SECONDARY && GlobalBindingContext.current.theme.button.secondary.fontWeight == Button.ButtonWeight.BOLD) ||
        (design == ButtonComponent.Design.PROMO && GlobalBindingContext.current.theme.button.promo.fontWeight == Button.ButtonWeight.BOLD)) {
        setTypeface(typeface, Typeface.BOLD)
    }
}
