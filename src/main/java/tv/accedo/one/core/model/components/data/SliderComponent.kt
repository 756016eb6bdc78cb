/*
 * Holds the settings of a slider component that implements OneComponent and Positionable: its id,
 * sizes, margins, weight and visibility, plus item templates, spacing, auto sliding, focus,
 * repetition, centering, per-size item limits and a pagination indicator.
 */
package tv.accedo.one.core.model.components.data

import tv.accedo.one.core.model.components.AutoSlide
import tv.accedo.one.core.model.components.Condition
import tv.accedo.one.core.model.components.Gutter
import tv.accedo.one.core.model.components.Margins
import tv.accedo.one.core.model.components.OneComponent
import tv.accedo.one.core.model.components.Positionable
import tv.accedo.one.core.model.components.RelativeSizes
import tv.accedo.one.core.model.components.SizeEnum
import tv.accedo.one.core.model.components.defaultValues
import tv.accedo.one.core.model.components.template.ItemTemplateRule

/**
 * Only id and visibility must be passed, and visibility has no default, so callers must supply it
 * even when it is null. The other fields fall back to defaultValues, an empty template list, null
 * or false. As a data class, equality and copy cover every constructor field, and
 * paginationIndicator alone is a var that can be reassigned after construction.
 */
data class SliderComponent(

    override val id : String,
    override val relativeSizes : RelativeSizes = defaultValues.relativeSizes,
    override val margins: Margins = defaultValues.margins,
    override val weight: Float = defaultValues.weight,

    val itemTemplates : List<ItemTemplateRule> = listOf(),
    val contentInset : Margins = defaultValues.margins,
    val weightSum: HashMap<SizeEnum, Float> = defaultValues.weightSum,
    val gutter: Gutter = defaultValues.gutter,

    val autoplay: Boolean = defaultValues.autoplay,
    val autoSlide : AutoSlide? = null,
    val disableFocus : Boolean = false,
    val repeated: Boolean = defaultValues.repeated,
    val centerMode: Boolean = defaultValues.centerMode,
    val maxItems: HashMap<SizeEnum, Int> = defaultValues.maxItems,
    var paginationIndicator: PaginationIndicator = defaultValues.paginationIndicator,

    override val visibility: Condition?

):OneComponent , Positionable
