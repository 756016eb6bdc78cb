package tv.accedo.one.core.model.components.data

import tv.accedo.one.core.model.components.ChildPositionable
import tv.accedo.one.core.model.components.Condition
import tv.accedo.one.core.model.components.Margins
import tv.accedo.one.core.model.components.OneComponent
import tv.accedo.one.core.model.components.Positionable
import tv.accedo.one.core.model.components.RelativeSizes
import tv.accedo.one.core.model.components.defaultValues
import tv.accedo.one.core.model.components.template.ItemTemplateRule

/**
 * Component that displays another component and is called a MultiView
 *
 * @property relativeSizes is a map of the different sizes for different breakpoints
 * @property margins the margins around the component
 * @property weight the weight of the component in relation to the other components wrapped in the same container.
 *                  Highest value has the highest width
 * @property id the id of the component
 * @property visibility the [Condition] under which the component is shown
 * @property itemTemplates the template rules used for the items
 * @property paddings the paddings of the contained component
 * @property component the component to display
 * @property feed the feed of the multiview
 * @property viewTitle the title of the multiview
 */
data class MultiViewComponent(
    override val id: String,
    override val relativeSizes: RelativeSizes = defaultValues.relativeSizes,
    override val margins: Margins = defaultValues.margins,
    override val weight: Float = defaultValues.weight,
    override val paddings: Margins = defaultValues.margins,
    val itemTemplates: List<ItemTemplateRule> = listOf(),
    val component: OneComponent = defaultValues.unimplementedComponent,
    val feed: String = defaultValues.emptyStringValue,
    val viewTitle: String = defaultValues.emptyStringValue,
    override val visibility: Condition? = null
) : OneComponent, Positionable, ChildPositionable
