package tv.accedo.one.core.model.components.complex

import tv.accedo.one.core.model.components.template.ContainerTemplate
import tv.accedo.one.core.model.components.template.ItemTemplate
import tv.accedo.one.core.model.components.template.PageTemplate

/**
 * A parsed page: the page itself and every template the response held, keyed by name.
 */
data class PageResponse(
    val pageComponent: PageComponent,
    val templates: PageResponseTemplates = PageResponseTemplates(),
)

data class PageResponseTemplates(
    val pages: Map<String, PageTemplate> = emptyMap(),
    val containers: Map<String, ContainerTemplate> = emptyMap(),
    val items: Map<String, ItemTemplate> = emptyMap(),
)
