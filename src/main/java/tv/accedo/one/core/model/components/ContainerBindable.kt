package tv.accedo.one.core.model.components

import app.binding.RootDictionary
import tv.accedo.one.core.model.components.complex.ContainerComponent

/** A page container as a binding element: `container.id` and `container.data.feed`. */
class ContainerBindable(component: ContainerComponent) : RootDictionary {
    override val rootKey: String = "container"
    override val dictionary: Any = mapOf("id" to component.id, "data" to mapOf("feed" to component.data.feed))
}
