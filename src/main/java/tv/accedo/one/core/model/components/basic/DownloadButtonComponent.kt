/*
 * Models a button that also carries a display style, forwarding every other argument by name to
 * ButtonComponent. Paddings are not forwarded, so a download button always has the default
 * paddings from defaultValues.margins.
 */
package tv.accedo.one.core.model.components.basic

import tv.accedo.one.core.model.OneAction
import tv.accedo.one.core.model.components.Condition
import tv.accedo.one.core.model.components.Margins
import tv.accedo.one.core.model.components.RelativePosition
import tv.accedo.one.core.model.components.RelativeSizes
import tv.accedo.one.core.model.components.TextClass
import tv.accedo.one.core.model.components.defaultValues

/**
 * A button that starts, shows and manages the download of the bound item.
 */
class DownloadButtonComponent(
    id: String,
    relativeSizes: RelativeSizes = defaultValues.relativeSizes,
    margins: Margins = defaultValues.margins,
    weight: Float = defaultValues.weight,
    value: String = defaultValues.emptyStringValue,
    textClass: TextClass = defaultValues.textClass,
    action: OneAction? = null,
    alignment: RelativePosition = RelativePosition.CENTER,
    design: Design = defaultValues.design,
    icon: ButtonIcon = defaultValues.buttonIcon,
    val style: Style = defaultValues.style,
    visibility: Condition? = null,
) : ButtonComponent(
    id = id,
    relativeSizes = relativeSizes,
    margins = margins,
    weight = weight,
    value = value,
    textClass = textClass,
    action = action,
    alignment = alignment,
    design = design,
    icon = icon,
    visibility = visibility,
) {
    /**
     * ICON is the default, taken from defaultValues.style.
     */
    enum class Style {
        ICON,
        ICON_AND_TEXT,
    }
}
