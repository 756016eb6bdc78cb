package tv.accedo.one.core.model.components.complex

import tv.accedo.one.core.model.components.template.PageTemplates

/**
 * The page: its template per device category and the container collections it places.
 */
data class PageComponent(
    val id: String,
    val pageTemplates: PageTemplates = PageTemplates(),
    val containerCollections: List<ContainerCollection> = emptyList(),
)
