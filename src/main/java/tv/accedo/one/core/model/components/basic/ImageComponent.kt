/*
 * Models an image component that is placed like other positionable components and can be given
 * explicit sizes per breakpoint. It can also carry gradient overlays, which default to none, and
 * optional corner rounding, off by default. The visibility parameter comes before
 * applyCornerRadius, so callers that pass arguments by position must keep that order.
 */
package tv.accedo.one.core.model.components.basic

import tv.accedo.one.core.model.components.Condition
import tv.accedo.one.core.model.components.ExplicitlySizeable
import tv.accedo.one.core.model.components.ImageGradient
import tv.accedo.one.core.model.components.Margins
import tv.accedo.one.core.model.components.OneComponent
import tv.accedo.one.core.model.components.Positionable
import tv.accedo.one.core.model.components.RelativeSizes
import tv.accedo.one.core.model.components.SizeEnum
import tv.accedo.one.core.model.components.defaultValues

/**
 * An image; value is the image key or URL and may hold bindings.
 */
data class ImageComponent(
    override val id: String,
    override val relativeSizes: RelativeSizes = defaultValues.relativeSizes,
    override val margins: Margins = defaultValues.margins,
    override val weight: Float = defaultValues.weight,
    override val aspectRatios: HashMap<SizeEnum, String> = HashMap(),
    override val contentWidth: HashMap<SizeEnum, Int> = HashMap(),
    override val contentHeight: HashMap<SizeEnum, Int> = HashMap(),
    val value: String = defaultValues.emptyStringValue,
    val contentMode: ContentMode = defaultValues.contentMode,
    val gradients: List<ImageGradient> = emptyList(),
    override val visibility: Condition? = null,
    val applyCornerRadius: Boolean = defaultValues.applyCornerRadius,
) : OneComponent, Positionable, ExplicitlySizeable {
    /**
     * FILL is the default, through defaultValues.contentMode.
     */
    enum class ContentMode {
        FILL,
        FIT,
    }
}
