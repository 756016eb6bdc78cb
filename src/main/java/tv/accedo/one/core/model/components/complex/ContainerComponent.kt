package tv.accedo.one.core.model.components.complex

import tv.accedo.one.core.model.components.Condition
import tv.accedo.one.core.model.components.OneComponent
import tv.accedo.one.core.model.components.template.ContainerTemplate

/**
 * One container of a page with the template for this device; emptyFeedTemplate is shown in place
 * of the feed when there is nothing to show (offline). data.feed is the feed path.
 */
data class ContainerComponent(
    override val id: String,
    val containerTemplate: ContainerTemplate? = null,
    val emptyFeedTemplate: ContainerTemplate? = null,
    override val visibility: Condition? = null,
    val data: Data = Data(),
) : OneComponent {
    data class Data(val feed: String = "")
}
