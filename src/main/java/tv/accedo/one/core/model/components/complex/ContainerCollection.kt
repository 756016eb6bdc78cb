package tv.accedo.one.core.model.components.complex

import tv.accedo.one.core.model.components.Condition
import tv.accedo.one.core.model.components.OneComponent

/**
 * The containers a page template places where it has a CONTAINER_COLLECTION component.
 */
data class ContainerCollection(
    override val id: String,
    val userId: String,
    val containers: List<ContainerComponent>,
    override val visibility: Condition?,
) : OneComponent
