/*
 * Models a button component whose label, action, design and icon come from the page JSON, with
 * defaultValues filling in whatever is missing. Paddings default to the same shared Margins
 * instance as margins. Alignment defaults to CENTER, while the icon's position defaults to START
 * through defaultValues.buttonIcon. The class is open so that DownloadButtonComponent can extend
 * it.
 */
package tv.accedo.one.core.model.components.basic

import kotlinx.serialization.Serializable
import tv.accedo.one.core.model.OneAction
import tv.accedo.one.core.model.components.ChildPositionable
import tv.accedo.one.core.model.components.Condition
import tv.accedo.one.core.model.components.Margins
import tv.accedo.one.core.model.components.OneComponent
import tv.accedo.one.core.model.components.Positionable
import tv.accedo.one.core.model.components.RelativePosition
import tv.accedo.one.core.model.components.RelativeSizes
import tv.accedo.one.core.model.components.TextClass
import tv.accedo.one.core.model.components.defaultValues

/**
 * A button; value is its label and may hold bindings. Open, because the download button is a
 * button with a style.
 */
open class ButtonComponent(
    override val id: String,
    override val relativeSizes: RelativeSizes = defaultValues.relativeSizes,
    override val margins: Margins = defaultValues.margins,
    override val paddings: Margins = defaultValues.margins,
    override val weight: Float = defaultValues.weight,
    val value: String = defaultValues.emptyStringValue,
    val textClass: TextClass = defaultValues.textClass,
    val action: OneAction? = null,
    val alignment: RelativePosition = RelativePosition.CENTER,
    val design: Design = defaultValues.design,
    val icon: ButtonIcon = defaultValues.buttonIcon,
    override val visibility: Condition? = null,
) : OneComponent, Positionable, ChildPositionable {

    /**
     * The visual variant; PRIMARY is the default through defaultValues.design.
     */
    @Serializable
    enum class Design {
        PRIMARY,
        SECONDARY,
        PROMO,
    }

    /**
     * value is the icon name; an empty value means no icon.
     */
    data class ButtonIcon(
        val value: String = defaultValues.emptyStringValue,
        val position: RelativePosition = defaultValues.relativePosition,
    )
}
