package tv.accedo.one.core.model.components.template

import tv.accedo.one.core.model.components.OneComponent
import tv.accedo.one.core.model.components.SizeEnum
import tv.accedo.one.core.model.components.UnimplementedComponent

/**
 * The component tree drawn for one item of a feed.
 */
data class ItemTemplate(
    val id: String = "",
    val component: OneComponent = UnimplementedComponent(""),
    val aspectRatios: HashMap<SizeEnum, String> = HashMap(),
)
