package tv.accedo.one.core.model.components.data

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
 * Grid component
 *
 * @property relativeSizes is a map of the different sizes for different breakpoints
 * @property margins the margins around the component
 * @property weight the weight of the component in relation to the other components wrapped in the same container.
 *                  Highest value has the highest width
 * @property id the id of the component
 * @property visibility the [Condition] under which the component is shown
 * @property itemTemplates the template rules used for the grid items
 * @property weightSum defines the sum of the weights of the items per size
 * @property gutter the [Gutter] used for the spacing between grid items
 * @property maxItems number of items that can be fitted inside the grid
 * @property loadMore whether or not more items should load if scrolled to the end of the grid
 */
data class GridComponent(
    override val id: String,
    override val relativeSizes: RelativeSizes = defaultValues.relativeSizes,
    override val margins: Margins = defaultValues.margins,
    override val weight: Float = defaultValues.weight,
    val itemTemplates: List<ItemTemplateRule> = listOf(),
    val weightSum: HashMap<SizeEnum, Float> = defaultValues.weightSum,
    val gutter: Gutter = defaultValues.gutter,
    val maxItems: HashMap<SizeEnum, Int> = defaultValues.maxItems,
    val loadMore: Boolean = defaultValues.loadMore,
    override val visibility: Condition? = null
) : OneComponent, Positionable
