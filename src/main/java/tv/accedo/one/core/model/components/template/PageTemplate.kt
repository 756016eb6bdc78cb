package tv.accedo.one.core.model.components.template

import tv.accedo.one.core.model.components.OneComponent
import tv.accedo.one.core.model.components.UnimplementedComponent

/**
 * The root component tree of a page; properties are the values given where it is used.
 */
data class PageTemplate(
    val id: String = "",
    val component: OneComponent = UnimplementedComponent(""),
    val scrollDirection: ScrollDirection = ScrollDirection.VERTICAL,
    val properties: Map<String, Any> = emptyMap(),
) {
    enum class ScrollDirection {
        NONE,
        VERTICAL,
    }
}

/**
 * One template per device category ("mobile", "tablet", "tv").
 */
data class PageTemplates(
    val template: Map<String, PageTemplate> = emptyMap(),
)
