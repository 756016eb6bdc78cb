package tv.accedo.one.core.model.components

import app.binding.RootDictionary
import tv.accedo.one.core.model.components.complex.ContainerComponent

/** A page container as a binding element: `container.id` and `container.feed`, the feed path. */
class ContainerBindable(component: ContainerComponent) : RootDictionary {
    override val rootKey: String = "container"
    override val dictionary: Any = mapOf("id" to component.id, "feed" to component.data.feed)
}
