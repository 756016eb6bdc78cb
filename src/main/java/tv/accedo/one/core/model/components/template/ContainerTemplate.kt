package tv.accedo.one.core.model.components.template

import tv.accedo.one.core.model.components.OneComponent
import tv.accedo.one.core.model.components.UnimplementedComponent

/**
 * The component tree of a container with the item rules its feed uses; properties are the
 * values given where the template is used.
 */
data class ContainerTemplate(
    val id: String = "",
    val component: OneComponent = UnimplementedComponent(""),
    val itemTemplateRules: List<ItemTemplateRule> = emptyList(),
    val properties: Map<String, Any> = emptyMap(),
)

/**
 * One template per device category ("mobile", "tablet", "tv").
 */
data class ContainerTemplates(
    val template: Map<String, ContainerTemplate> = emptyMap(),
)
