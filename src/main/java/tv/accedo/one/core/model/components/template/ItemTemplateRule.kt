package tv.accedo.one.core.model.components.template

import tv.accedo.one.core.model.components.Condition
import tv.accedo.one.core.model.components.OneComponent
import tv.accedo.one.core.model.components.SizeEnum
import tv.accedo.one.core.model.components.defaultValues

/**
 * Picks itemTemplate for the items that meet condition; templateWeights is the item's share of a
 * row per breakpoint.
 */
data class ItemTemplateRule(
    override val id: String = "",
    val templateWeights: HashMap<SizeEnum, Float> = HashMap(),
    val condition: Condition? = null,
    val properties: Map<String, Any> = emptyMap(),
    val itemTemplate: ItemTemplate = defaultValues.itemTemplate,
    override val visibility: Condition? = null,
) : OneComponent
