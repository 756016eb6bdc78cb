/*
 * Turns a page-layout JSON document into a PageResponse model. It reads the input once into a
 * Jackson tree and walks that tree by hand. Parsing runs in stages that each feed the next: item
 * templates, then container templates that point at item templates by key, then the page's
 * container collections that point at container templates, then page templates that embed those
 * collections, and finally the page component. Each component node is sent, by its type field, to
 * a builder for that type; the builder reads a properties object and falls back to Defaults values
 * one field at a time. Conditions and actions are turned back into JSON text and decoded with the
 * kotlinx Json instance.
 */
package app.page.parser

import android.content.Context
import android.net.Uri
import app.util.deviceCategory
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import kotlin.math.abs
import kotlinx.serialization.json.Json
import app.logging.Logger
import tv.accedo.one.core.model.OneAction
import tv.accedo.one.core.model.OneActionUnknown
import tv.accedo.one.core.model.components.AutoSlide
import tv.accedo.one.core.model.components.ComponentType
import tv.accedo.one.core.model.components.Condition
import tv.accedo.one.core.model.components.Defaults
import tv.accedo.one.core.model.components.GradientDirection
import tv.accedo.one.core.model.components.GradientProperty
import tv.accedo.one.core.model.components.Gutter
import tv.accedo.one.core.model.components.ImageGradient
import tv.accedo.one.core.model.components.OneColor
import tv.accedo.one.core.model.components.OneComponent
import tv.accedo.one.core.model.components.RelativePosition
import tv.accedo.one.core.model.components.Size
import tv.accedo.one.core.model.components.TextClass
import tv.accedo.one.core.model.components.UnimplementedComponent
import tv.accedo.one.core.model.components.basic.ButtonComponent
import tv.accedo.one.core.model.components.basic.DownloadButtonComponent
import tv.accedo.one.core.model.components.basic.IconComponent
import tv.accedo.one.core.model.components.basic.ImageComponent
import tv.accedo.one.core.model.components.basic.ProgressBarComponent
import tv.accedo.one.core.model.components.basic.TextComponent
import tv.accedo.one.core.model.components.complex.ContainerCollection
import tv.accedo.one.core.model.components.complex.ContainerComponent
import tv.accedo.one.core.model.components.complex.PageComponent
import tv.accedo.one.core.model.components.complex.PageResponse
import tv.accedo.one.core.model.components.complex.PageResponseTemplates
import tv.accedo.one.core.model.components.data.Alignment
import tv.accedo.one.core.model.components.data.Gravity
import tv.accedo.one.core.model.components.data.GridComponent
import tv.accedo.one.core.model.components.data.MultiViewComponent
import tv.accedo.one.core.model.components.data.PaginationIndicator
import tv.accedo.one.core.model.components.data.SliderComponent
import tv.accedo.one.core.model.components.layout.GroupComponent
import tv.accedo.one.core.model.components.layout.StackComponent
import tv.accedo.one.core.model.components.template.ContainerTemplate
import tv.accedo.one.core.model.components.template.ContainerTemplates
import tv.accedo.one.core.model.components.template.ItemTemplate
import tv.accedo.one.core.model.components.template.ItemTemplateRule
import tv.accedo.one.core.model.components.template.PageTemplate
import tv.accedo.one.core.model.components.template.PageTemplates
import tv.accedo.one.core.model.content.Advertisement
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.modules.plus

/**
 * Each parsePageResponse call builds its own Jackson tree and its own maps and lists, so the
 * fields below are only helpers. parseChildComponents edits the tree of the current call in place
 * while it walks it.
 */
class PageResponseParser(private val context: Context) : PageParser {

    /**
     * Overrides PageParser's json with the companion instance, so conditions and actions are
     * decoded with the same lenient settings and serializer modules in every parser instance.
     */
    override val json: Json = DEFAULT_JSON
    /**
     * Used only to build the Jackson tree in parsePageResponse; every later step reads from that
     * tree or from maps built out of it.
     */
    private val objectMapper: ObjectMapper = ObjectMapper()
    /**
     * Supplies each fallback value used when a field is missing, from empty ids to default enums,
     * visibility, icons and colors.
     */
    private val defaults = Defaults()
    /**
     * Its properties are used throughout as the JSON field names passed to get, has, hasNonNull
     * and put.
     */
    private val emptyValues = EmptyValues()

    /**
     * The stages below must keep this order, because each later stage looks up the results of
     * earlier ones by key or id; moving one earlier would leave its lookups with empty maps and
     * default values. A malformed input string makes readTree throw, and nothing here catches it.
     */
    override fun parsePageResponse(input: String): PageResponse {
        val rootNode = objectMapper.readTree(input)

        // First parse all templates
        val itemTemplates = parseItemTemplates(
            rootNode.get(emptyValues.templates).get(emptyValues.items),
        )
        // Container templates are resolved against the item template map, so an item template rule
        // whose key is missing from that map gets defaults.itemTemplate.
        val containerTemplates = parseContainerTemplateMap(
            rootNode.get(emptyValues.templates).get(emptyValues.containers),
            itemTemplates,
        )
        // Collections are read from the page node, not from templates, and each container in them
        // picks its template from containerTemplates, so container templates must exist first. A
        // missing page node or collections field gives an empty list.
        val containerCollections = parseContainerCollections(
            rootNode.get(emptyValues.page)?.get(emptyValues.containerCollections),
            containerTemplates,
        )
        // Page templates come after collections because a CONTAINER_COLLECTION component inside a
        // page template is replaced by the matching collection from this list.
        val pageTemplates = parsePageTemplateMap(
            rootNode.get(emptyValues.templates).get(emptyValues.pages),
            containerCollections,
        )

        // Parse the page component with all components available
        val pageComponent = parsePageComponent(
            rootNode.get(emptyValues.page),
            containerCollections,
            pageTemplates,
        )

        // The response keeps all three template maps next to the page, each keyed by the JSON
        // field names under templates.
        return PageResponse(
            pageComponent = pageComponent,
            templates = PageResponseTemplates(pageTemplates, containerTemplates, itemTemplates),
        )
    }

    /**
     * Iterating a Jackson node walks array elements (or object values) in order; a null node gives
     * an empty list. One ContainerCollection is produced per element, with no skipping of null
     * entries.
     */
    private fun parseContainerCollections(
        containerCollectionsNode: JsonNode?,
        containerTemplates: Map<String, ContainerTemplate>,
    ): List<ContainerCollection> {
        val containerCollections = mutableListOf<ContainerCollection>()
        if (containerCollectionsNode != null) for (containerCollectionNode in containerCollectionsNode) {
            containerCollections += parseContainerCollection(containerCollectionNode, containerTemplates)
        }
        return containerCollections
    }

    /**
     * The id comes from the key field and is the value findContainerCollection later matches
     * against; a missing id or userId falls back to defaults.emptyStringValue, and visibility is
     * read from the properties object.
     */
    private fun parseContainerCollection(
        containerCollectionNode: JsonNode?,
        containerTemplates: Map<String, ContainerTemplate>,
    ): ContainerCollection {
        return ContainerCollection(
            id = containerCollectionNode?.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue,
            userId = containerCollectionNode?.get(emptyValues.userId)?.asText() ?: defaults.emptyStringValue,
            containers = parseContainers(
                containerCollectionNode?.get(emptyValues.containers),
                containerTemplates,
            ),
            visibility = parseVisibility(containerCollectionNode?.get(emptyValues.properties)),
        )
    }

    /**
     * Same shape as parseContainerCollections: a null node gives an empty list, otherwise one
     * ContainerComponent per element in input order.
     */
    private fun parseContainers(
        containersNode: JsonNode?,
        containerTemplates: Map<String, ContainerTemplate>,
    ): List<ContainerComponent> {
        val containers = mutableListOf<ContainerComponent>()
        if (containersNode != null) for (containerNode in containersNode) {
            containers += parseContainer(containerNode, containerTemplates)
        }
        return containers
    }

    /**
     * Builds both per-device maps, the one under templates and the one under offlineTemplates, for
     * every device key present, then keeps only the entry for this device. Example: if templates
     * holds only "mobile" and the device category is "tv", containerTemplate ends up null.
     */
    private fun parseContainer(
        containersNode: JsonNode?,
        containerTemplates: Map<String, ContainerTemplate>,
    ): ContainerComponent {
        val componentId = containersNode?.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue
        val onlineTemplates = parseContainerTemplates(
            containersNode?.get(emptyValues.templates),
            containerTemplates,
        )
        val offlineTemplates = parseContainerTemplates(
            containersNode?.get(emptyValues.offlineTemplates),
            containerTemplates,
        )
        // Each container keeps one template per mode, selected by the device category, which is
        // one of the keys "mobile", "tablet" and "tv" the per-device maps hold.
        val currentDevice = context.deviceCategory
        // The same currentDevice value indexes both maps, so a device can have an online template
        // but no empty-feed template, or the reverse.
        return ContainerComponent(
            id = componentId,
            containerTemplate = onlineTemplates.template[currentDevice],
            emptyFeedTemplate = offlineTemplates.template[currentDevice],
            visibility = parseVisibility(containersNode?.get(emptyValues.properties)),
            data = if (containersNode != null && containersNode.hasNonNull(emptyValues.data)) {
                // The data object is parsed only when it is present and not JSON null; otherwise
                // an empty ContainerComponent.Data() is used.
                parseContainerData(containersNode.get(emptyValues.data))
            } else {
                ContainerComponent.Data()
            },
        )
    }

    /**
     * Reads the dataPath field as text and percent-decodes it with Uri.decode, so "a%20b" is
     * stored as "a b".
     */
    private fun parseContainerData(containerNode: JsonNode): ContainerComponent.Data {
        val tags = Uri.decode(containerNode.get(emptyValues.dataPath)?.asText()) ?: defaults.emptyStringValue
        return ContainerComponent.Data(tags)
    }

    /**
     * For each of "mobile", "tablet" and "tv" that is present and not null, reads the key inside
     * that entry, looks it up in the shared container template map and stores a copy whose
     * properties are replaced by parseFormFactorProperties for that device. A key that is not in
     * the map stores a plain ContainerTemplate(); a missing device gets no entry at all.
     */
    private fun parseContainerTemplates(
        containerTemplatesNode: JsonNode?,
        containerTemplates: Map<String, ContainerTemplate>,
    ): ContainerTemplates {
        val templates = mutableMapOf<String, ContainerTemplate>()

        // Example: {"mobile":{"key":"hero"}} with "hero" in containerTemplates gives
        // templates["mobile"] built from hero with mobile properties, and no tablet or tv entry.
        if (containerTemplatesNode != null && containerTemplatesNode.hasNonNull("mobile")) {
            val key = containerTemplatesNode.get("mobile")?.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue
            val dynamicValues = parseFormFactorProperties(containerTemplatesNode, "mobile")
            // The shared map entry is not reassigned; the per-device value is the result of copy
            // with new properties, so one template key can carry different properties in different
            // containers and devices.
            templates["mobile"] =
                containerTemplates[key]?.copy(properties = dynamicValues)
                    ?: ContainerTemplate()
        }

        // Same steps as the mobile branch for "tablet"; each device branch is independent, so
        // tablet may name a different template key than mobile.
        if (containerTemplatesNode != null && containerTemplatesNode.hasNonNull("tablet")) {
            val key = containerTemplatesNode.get("tablet")?.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue
            val dynamicValues = parseFormFactorProperties(containerTemplatesNode, "tablet")
            templates["tablet"] =
                containerTemplates[key]?.copy(properties = dynamicValues)
                    ?: ContainerTemplate()
        }

        // Same steps for "tv"; the three branches differ only in the device string.
        if (containerTemplatesNode != null && containerTemplatesNode.hasNonNull("tv")) {
            val key = containerTemplatesNode.get("tv")?.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue
            val dynamicValues = parseFormFactorProperties(containerTemplatesNode, "tv")
            templates["tv"] =
                containerTemplates[key]?.copy(properties = dynamicValues)
                    ?: ContainerTemplate()
        }

        // The map holds at most three entries, one per device key checked above.
        return ContainerTemplates(template = templates)
    }

    /**
     * Item template rules are parsed first because the root component receives them and hands them
     * on to grid, slider and multi-view components. No container collections are passed, so a
     * CONTAINER_COLLECTION inside a container template resolves to the empty fallback collection.
     */
    private fun parseContainerTemplate(
        containerTemplateNode: JsonNode,
        itemTemplates: Map<String, ItemTemplate>,
    ): ContainerTemplate {
        val itemTemplateRules = parseItemTemplateRules(
            containerTemplateNode.get(emptyValues.itemTemplateRules),
            itemTemplates,
        )

        return ContainerTemplate(
            id = containerTemplateNode.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue,
            component = if (containerTemplateNode.hasNonNull(emptyValues.rootComponent)) {
                parseComponent(containerTemplateNode.get(emptyValues.rootComponent), itemTemplateRules)
            } else {
                // A container template without a root component gets an UnimplementedComponent;
                // unlike item templates, nothing is logged here.
                UnimplementedComponent(defaults.emptyStringValue)
            },
            itemTemplateRules = itemTemplateRules,
        )
    }

    /**
     * Map keys are the JSON field names under templates.containers, not the key field inside each
     * template. Containers refer to templates through their own key field, so that value must
     * equal the field name here for a lookup to succeed. The map keeps insertion order.
     */
    private fun parseContainerTemplateMap(
        containersNode: JsonNode?,
        itemTemplates: Map<String, ItemTemplate>,
    ): Map<String, ContainerTemplate> {
        val containerTemplates = mutableMapOf<String, ContainerTemplate>()

        if (containersNode != null) {
            // fields() yields name and value pairs for an object node; for an array or a value
            // node it yields nothing, so the map stays empty.
            val fields = containersNode.fields()
            if (fields != null) while (fields.hasNext()) {
                val field = fields.next()
                val key = field.key
                val value = field.value
                containerTemplates[key] = parseContainerTemplate(value, itemTemplates)
            }
        }
        return containerTemplates
    }

    /**
     * The root component gets the container collections but no item template rules, so grids or
     * sliders placed directly in a page template get an empty rule list. scrollDirection falls
     * back to the string form of defaults.scrollDirection before the enum is parsed.
     */
    private fun parsePageTemplate(
        pageTemplateNode: JsonNode?,
        containerCollections: List<ContainerCollection>,
    ): PageTemplate {
        return PageTemplate(
            id = pageTemplateNode?.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue,
            component = if (pageTemplateNode != null && pageTemplateNode.hasNonNull(emptyValues.rootComponent)) {
                // Parse each component with all available containers
                parseComponent(
                    pageTemplateNode.get(emptyValues.rootComponent),
                    containerCollections = containerCollections,
                )
            } else {
                UnimplementedComponent(defaults.emptyStringValue)
            },
            scrollDirection = parseEnumValue(
                pageTemplateNode?.get(emptyValues.scrollDirection)?.asText()
                    ?: defaults.scrollDirection.toString(),
                PageTemplate.ScrollDirection::class.java,
            ),
        )
    }

    /**
     * Keyed by JSON field name under templates.pages; parsePageTemplates later looks entries up by
     * the key nested inside each device entry of page.templates.
     */
    private fun parsePageTemplateMap(
        pageTemplatesNode: JsonNode?,
        containerCollections: List<ContainerCollection>,
    ): Map<String, PageTemplate> {
        val pageTemplates = mutableMapOf<String, PageTemplate>()

        if (pageTemplatesNode != null) {
            val fields = pageTemplatesNode.fields()
            if (fields != null) while (fields.hasNext()) {
                val field = fields.next()
                val key = field.key
                val value = field.value
                pageTemplates[key] = parsePageTemplate(value, containerCollections)
            }
        }
        return pageTemplates
    }

    /**
     * Mirrors parseContainerTemplates for pages: one entry per present device key, holding a copy
     * of the referenced page template with that device's properties, or a plain PageTemplate()
     * when the key is unknown.
     */
    private fun parsePageTemplates(
        pageTemplatesNode: JsonNode?,
        pageTemplates: Map<String, PageTemplate>,
    ): PageTemplates {
        val templates = mutableMapOf<String, PageTemplate>()

        // Example: page.templates {"tv":{"key":"home"}} with "home" in pageTemplates gives a map
        // with a single "tv" entry built from home.
        if (pageTemplatesNode != null && pageTemplatesNode.hasNonNull("mobile")) {
            val key = pageTemplatesNode.get("mobile")?.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue
            val dynamicValues = parseFormFactorProperties(pageTemplatesNode, "mobile")
            templates["mobile"] =
                pageTemplates[key]?.copy(properties = dynamicValues)
                    ?: PageTemplate()
        }

        if (pageTemplatesNode != null && pageTemplatesNode.hasNonNull("tablet")) {
            val key = pageTemplatesNode.get("tablet")?.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue
            val dynamicValues = parseFormFactorProperties(pageTemplatesNode, "tablet")
            templates["tablet"] =
                pageTemplates[key]?.copy(properties = dynamicValues)
                    ?: PageTemplate()
        }

        if (pageTemplatesNode != null && pageTemplatesNode.hasNonNull("tv")) {
            val key = pageTemplatesNode.get("tv")?.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue
            val dynamicValues = parseFormFactorProperties(pageTemplatesNode, "tv")
            templates["tv"] =
                pageTemplates[key]?.copy(properties = dynamicValues)
                    ?: PageTemplate()
        }

        return PageTemplates(template = templates)
    }

    /**
     * Unlike a container, the page keeps the whole per-device template map rather than one entry
     * for the current device, and it carries every container collection parsed from the page node.
     */
    private fun parsePageComponent(
        pageNode: JsonNode?,
        containerCollections: List<ContainerCollection>,
        pageTemplates: Map<String, PageTemplate>,
    ): PageComponent {
        return PageComponent(
            id = pageNode?.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue,
            pageTemplates = parsePageTemplates(pageNode?.get(emptyValues.templates), pageTemplates),
            containerCollections = containerCollections,
        )
    }

    /**
     * Parses templates.items into a map keyed by JSON field name; these entries are the targets of
     * the itemTemplate references inside item template rules.
     */
    private fun parseItemTemplates(itemsNode: JsonNode?): Map<String, ItemTemplate> {
        val itemTemplates = mutableMapOf<String, ItemTemplate>()

        if (itemsNode != null) {
            val fields = itemsNode.fields()
            if (fields != null) while (fields.hasNext()) {
                val field = fields.next()
                val key = field.key
                val value = field.value
                itemTemplates[key] = parseItemTemplate(value)
            }
        }
        return itemTemplates
    }

    /**
     * The root component is parsed with no rules and no collections, so data components nested in
     * an item template get empty rule lists and container collections resolve to the empty
     * fallback. A missing root component is logged under the itemTemplate name and replaced with
     * an UnimplementedComponent.
     */
    private fun parseItemTemplate(itemTemplateNode: JsonNode): ItemTemplate {
        val key = itemTemplateNode.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue
        return ItemTemplate(
            id = key,
            component = if (itemTemplateNode.hasNonNull(emptyValues.rootComponent)) {
                // Parse item template components without containers
                parseComponent(itemTemplateNode.get(emptyValues.rootComponent))
            } else {
                logComponentError(emptyValues.itemTemplate, ComponentType.UNKNOWN, key)
                UnimplementedComponent(defaults.emptyStringValue)
            },
            aspectRatios = parseSizeMap(itemTemplateNode, emptyValues.positionMap, String.serializer()),
        )
    }

    /**
     * Central dispatcher. The type text is mapped to ComponentType, with a missing type parsed
     * from UNKNOWN's string form. STACK and GROUP forward both the rules and the collections to
     * their children; MULTI_VIEW, GRID and SLIDER get only the rules; the leaf types get neither.
     */
    private fun parseComponent(
        componentNode: JsonNode,
        itemTemplateRules: List<ItemTemplateRule> = emptyList(),
        containerCollections: List<ContainerCollection> = emptyList(),
    ): OneComponent {
        val componentType =
            parseEnumValue(
                componentNode.get(emptyValues.type)?.asText() ?: ComponentType.UNKNOWN.toString(),
                ComponentType::class.java,
            )
        // Any type without a branch, including UNKNOWN, becomes an UnimplementedComponent with an
        // empty id, and nothing is logged.
        return when (componentType) {
            ComponentType.TEXT -> parseTextComponent(componentNode)
            ComponentType.BUTTON -> parseButtonComponent(componentNode)
            ComponentType.DOWNLOAD_BUTTON -> parseDownloadButtonComponent(componentNode)
            ComponentType.ICON -> parseIconComponent(componentNode)
            ComponentType.PROGRESS_BAR -> parseProgressBarComponent(componentNode)
            ComponentType.IMAGE -> parseImageComponent(componentNode)
            ComponentType.STACK ->
                parseStackComponent(
                    componentNode,
                    itemTemplateRules,
                    containerCollections,
                )
            ComponentType.GROUP ->
                parseGroupComponent(
                    componentNode,
                    itemTemplateRules,
                    containerCollections,
                )
            ComponentType.MULTI_VIEW -> parseMultiViewComponent(componentNode, itemTemplateRules)
            ComponentType.GRID -> parseGridComponent(componentNode, itemTemplateRules)
            ComponentType.SLIDER -> parseSliderComponent(componentNode, itemTemplateRules)
            // A CONTAINER_COLLECTION node is not built from its own properties; it is replaced by
            // the already parsed collection whose id equals the node's key.
            ComponentType.CONTAINER_COLLECTION ->
                findContainerCollection(
                    componentNode,
                    containerCollections,
                )
            else ->
                UnimplementedComponent("")
        }
    }

    /**
     * find returns the first collection with a matching id, so with duplicate ids the earlier one
     * in page order wins. A miss, including every lookup made where no collections were passed,
     * returns an empty collection with default visibility.
     */
    private fun findContainerCollection(
        componentNode: JsonNode,
        containerCollections: List<ContainerCollection>,
    ): ContainerCollection {
        val id = componentNode.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue
        return containerCollections.find { it.id == id }
            ?: ContainerCollection(
                defaults.emptyStringValue,
                defaults.emptyStringValue,
                emptyList(),
                defaults.visibility,
            )
    }

    /**
     * Parses the children array of a layout node in order, passing rules and collections down
     * unchanged. Before each child is parsed, its properties object may be edited in place, and
     * parseComponent then reads the edited values.
     */
    private fun parseChildComponents(
        parentNode: JsonNode?,
        itemTemplateRules: List<ItemTemplateRule>,
        containerCollections: List<ContainerCollection>,
    ): List<OneComponent> {
        val childComponents = mutableListOf<OneComponent>()
        val children = parentNode?.get(emptyValues.children)
        if (children != null) {
            // The parent's width and height are read at most once per call, and only when some
            // child has a properties object to check; a parent without properties gives null,
            // which never matches.
            val parentWidth = lazy { parentNode?.get(emptyValues.properties)?.get(emptyValues.width)?.asText() }
            val parentHeight = lazy { parentNode?.get(emptyValues.properties)?.get(emptyValues.height)?.asText() }

            for (child in children) {
                // Only an ObjectNode can be edited with put; a missing or non-object properties
                // value leaves the child as it is.
                val childObjectNode = child.get(emptyValues.properties) as? ObjectNode
                // A FILL_PARENT child inside a FIT_CONTENT parent is switched to FIT_CONTENT
                // when its position map is not empty
                childObjectNode?.let {
                    val childWidth = childObjectNode.get(emptyValues.width)?.asText()
                    val childWidthIsFit = parentWidth.value == "FIT_CONTENT"
                    val widthIsFill = childWidth == "FILL_PARENT"
                    // childWidthIsFit tests the parent's width. Example: parent width FIT_CONTENT,
                    // child width FILL_PARENT and a child positionMap with one entry make the
                    // child's width FIT_CONTENT; with an empty or missing positionMap it stays
                    // FILL_PARENT.
                    if (childWidthIsFit && widthIsFill) {
                        val properties = childObjectNode.get(emptyValues.positionMap)
                        if (properties != null && !properties.isEmpty) {
                            // put writes into the tree built in parsePageResponse, so any later
                            // read of this node in the same call sees the rewritten width.
                            childObjectNode.put(emptyValues.width, "FIT_CONTENT")
                        }
                    }
                    val childHeight = childObjectNode.get(emptyValues.height)?.asText()
                    val childHeightIsFit = parentHeight.value == "FIT_CONTENT"
                    val heightIsFill = childHeight == "FILL_PARENT"
                    // Height follows the same rule on its own, so a child can have just one of its
                    // two dimensions switched.
                    if (childHeightIsFit && heightIsFill) {
                        val properties = childObjectNode.get(emptyValues.positionMap)
                        if (properties != null && !properties.isEmpty) {
                            childObjectNode.put(emptyValues.height, "FIT_CONTENT")
                        }
                    }
                }
                childComponents +=
                    parseComponent(
                        child,
                        itemTemplateRules,
                        containerCollections,
                    )
            }
        }

        return childComponents
    }

    /**
     * JSON null entries in the rules array are skipped rather than turned into rules full of
     * default values; the remaining rules keep their order.
     */
    private fun parseItemTemplateRules(
        itemTemplateRulesNode: JsonNode?,
        itemTemplates: Map<String, ItemTemplate>,
    ): List<ItemTemplateRule> {
        val itemTemplateRules = mutableListOf<ItemTemplateRule>()
        if (itemTemplateRulesNode != null) {
            for (itemTemplateRuleNode in itemTemplateRulesNode) {
                if (itemTemplateRuleNode.isNull) continue
                itemTemplateRules += parseItemTemplateRule(itemTemplateRuleNode, itemTemplates)
            }
        }
        return itemTemplateRules
    }

    /**
     * Each field falls back on its own: weights from the itemSizes map, a condition only when
     * present and not null, properties only when they form an object, and the item template looked
     * up by the key nested in the itemTemplate node. A missing itemTemplate node and an unknown
     * key both give defaults.itemTemplate. Visibility is read from the same properties object that
     * supplies the rule's properties.
     */
    private fun parseItemTemplateRule(
        itemTemplateRuleNode: JsonNode?,
        itemTemplates: Map<String, ItemTemplate>,
    ): ItemTemplateRule {
        return ItemTemplateRule(
            id = itemTemplateRuleNode?.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue,
            templateWeights = parseSizeMap(
                itemTemplateRuleNode,
                emptyValues.itemSizes,
                Float.serializer(),
            ),
            condition = itemTemplateRuleNode?.let {
                if (it.hasNonNull(emptyValues.condition)) {
                    parseCondition(it.get(emptyValues.condition))
                } else {
                    null
                }
            },
            properties = (itemTemplateRuleNode?.get(
                emptyValues.properties,
            ) as? ObjectNode)?.let { parseContentItem(it) } ?: mapOf(),
            itemTemplate =
            itemTemplateRuleNode?.get(emptyValues.itemTemplate)?.let { keyNode ->
                itemTemplates[keyNode.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue] ?: defaults.itemTemplate
            } ?: defaults.itemTemplate,
            visibility = parseVisibility(itemTemplateRuleNode?.get(emptyValues.properties)),
        )
    }

    /**
     * A missing visibility field and one that parseCondition rejects, so that it returns null,
     * both end up as defaults.visibility.
     */
    private fun parseVisibility(properties: JsonNode?): Condition? {
        val visibility = properties?.get(emptyValues.visibility)?.let { condition -> parseCondition(condition) }
        return visibility ?: defaults.visibility
    }

    /**
     * A missing gradients field leaves the list empty through return@let; otherwise each element
     * becomes one ImageGradient, in order.
     */
    private fun parseImageGradients(imagePropertiesNode: JsonNode?): List<ImageGradient> {
        val gradientColors = mutableListOf<ImageGradient>()

        imagePropertiesNode?.let {
            val gradientColorsNode = imagePropertiesNode.get(emptyValues.gradients) ?: return@let

            for (gradientColorNode in gradientColorsNode) {
                // Each gradient field falls back separately, so an element that has only a color
                // gets defaults.gradientDirection and size 0.0.
                val direction =
                    parseEnumValue(
                        gradientColorNode.get(emptyValues.direction)?.asText()
                            ?: defaults.gradientDirection.toString(),
                        GradientDirection::class.java,
                    )

                val color =
                    gradientColorNode.get(emptyValues.color)?.asText() ?: defaults.transparentHex

                // floatValue reads the size as a float; a missing field gives 0.0.
                val position =
                    gradientColorNode.get(
                        emptyValues.size,
                    )?.floatValue() ?: 0.0f
                gradientColors.add(
                    ImageGradient(
                        direction = direction,
                        color = color,
                        size = position,
                    ),
                )
            }
        }
        return gradientColors
    }

    /**
     * Shared pattern of the leaf builders: with a properties object every field is read from it
     * with its own default; without one the error is logged and a component with just its id and
     * default visibility is returned. Weight is read by turning the node's JSON text into a Float,
     * so 1.5 becomes 1.5f.
     */
    private fun parseTextComponent(textComponentNode: JsonNode): TextComponent {
        val key = textComponentNode.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue
        val properties = textComponentNode.get(emptyValues.properties)
        return if (properties != null) {
            TextComponent(
                id = key,
                relativeSizes = properties.parseRelativeSizes(),
                margins = properties.parsePadding(),
                weight = properties.get(emptyValues.weight)?.toString()?.toFloat() ?: defaults.weight,
                value = properties.get(emptyValues.value)?.asText() ?: defaults.emptyStringValue,
                textClass =
                parseEnumValue(
                    properties.get(emptyValues.textClass)?.asText()
                        ?: defaults.textClass.toString(),
                    TextClass::class.java,
                ),
                color = OneColor(properties.get(emptyValues.color)?.asText() ?: defaults.transparentHex),
                maxLines =
                try {
                    // abs makes a negative count positive, so lines -2 gives 2 and 3 gives 3; a
                    // missing lines field gives Int.MAX_VALUE, and so does any exception thrown
                    // while reading it.
                    properties.get(emptyValues.lines)?.let { abs(it.asInt()) } ?: Int.MAX_VALUE
                } catch (_: Exception) {
                    Int.MAX_VALUE
                },
                alignment =
                parseEnumValue(
                    properties.get(emptyValues.position)?.asText()
                        ?: defaults.relativePosition.toString(),
                    RelativePosition::class.java,
                ),
                visibility = parseVisibility(properties),
            )
        } else {
            logComponentError(emptyValues.properties, ComponentType.TEXT, key)
            TextComponent(key, visibility = defaults.visibility)
        }
    }

    /**
     * Like parseButtonComponent, but margins come from parsePadding with no separate paddings, and
     * there is an extra style enum. Alignment defaults to CENTER, not defaults.relativePosition as
     * in the text component.
     */
    private fun parseDownloadButtonComponent(buttonComponentNode: JsonNode): DownloadButtonComponent {
        val key = buttonComponentNode.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue
        val properties = buttonComponentNode.get(emptyValues.properties)
        return if (properties != null) {
            DownloadButtonComponent(
                id = key,
                relativeSizes = properties.parseRelativeSizes(),
                margins = properties.parsePadding(),
                weight = properties.get(emptyValues.weight)?.toString()?.toFloat() ?: defaults.weight,
                value = properties.get(emptyValues.value)?.asText() ?: defaults.emptyStringValue,
                textClass =
                parseEnumValue(
                    properties.get(emptyValues.textClass)?.asText()
                        ?: defaults.textClass.toString(),
                    TextClass::class.java,
                ),
                action = parseAction(properties),
                alignment =
                parseEnumValue(
                    properties.get(emptyValues.position)?.asText()
                        ?: RelativePosition.CENTER.toString(),
                    RelativePosition::class.java,
                ),
                design =
                parseEnumValue(
                    properties.get(emptyValues.design)?.asText()
                        ?: defaults.design.toString(),
                    ButtonComponent.Design::class.java,
                ),
                icon =
                if (properties.hasNonNull(emptyValues.buttonIcon)) {
                    // The icon is built only when buttonIcon is present and not null; its position
                    // falls back to defaults.relativePosition, apart from the button's own CENTER
                    // alignment default.
                    val buttonIconNode = properties.get(emptyValues.buttonIcon)
                    ButtonComponent.ButtonIcon(
                        value = buttonIconNode.get(emptyValues.value)?.asText() ?: defaults.emptyStringValue,
                        position =
                        parseEnumValue(
                            buttonIconNode.get(emptyValues.iconPosition)?.asText()
                                ?: defaults.relativePosition.toString(),
                            RelativePosition::class.java,
                        ),
                    )
                } else {
                    defaults.buttonIcon
                },
                style =
                parseEnumValue(
                    properties.get(emptyValues.style)?.asText()
                        ?: defaults.style.toString(),
                    DownloadButtonComponent.Style::class.java,
                ),
                visibility = parseVisibility(properties),
            )
        } else {
            logComponentError(emptyValues.properties, ComponentType.DOWNLOAD_BUTTON, key)
            DownloadButtonComponent(key, visibility = defaults.visibility)
        }
    }

    /**
     * Paddings are read with parsePadding and margins with parseBorderMargins, so the two are
     * separate values here, unlike the download button. The action comes from parseAction, which
     * lets decode exceptions through.
     */
    private fun parseButtonComponent(buttonComponentNode: JsonNode): ButtonComponent {
        val key = buttonComponentNode.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue
        val properties = buttonComponentNode.get(emptyValues.properties)
        return if (properties != null) {
            ButtonComponent(
                id = key,
                relativeSizes = properties.parseRelativeSizes(),
                paddings = properties.parsePadding(),
                margins = properties.parseBorderMargins(),
                weight = properties.get(emptyValues.weight)?.toString()?.toFloat() ?: defaults.weight,
                value = properties.get(emptyValues.value)?.asText() ?: defaults.emptyStringValue,
                textClass =
                parseEnumValue(
                    properties.get(emptyValues.textClass)?.asText()
                        ?: defaults.textClass.toString(),
                    TextClass::class.java,
                ),
                action = parseAction(properties),
                alignment =
                parseEnumValue(
                    properties.get(emptyValues.position)?.asText()
                        ?: RelativePosition.CENTER.toString(),
                    RelativePosition::class.java,
                ),
                design =
                parseEnumValue(
                    properties.get(emptyValues.design)?.asText()
                        ?: defaults.design.toString(),
                    ButtonComponent.Design::class.java,
                ),
                icon =
                if (properties.hasNonNull(emptyValues.buttonIcon)) {
                    val buttonIconNode = properties.get(emptyValues.buttonIcon)
                    ButtonComponent.ButtonIcon(
                        value = buttonIconNode.get(emptyValues.value)?.asText() ?: defaults.emptyStringValue,
                        position =
                        parseEnumValue(
                            buttonIconNode.get(emptyValues.iconPosition)?.asText()
                                ?: defaults.relativePosition.toString(),
                            RelativePosition::class.java,
                        ),
                    )
                } else {
                    defaults.buttonIcon
                },
                visibility = parseVisibility(properties),
            )
        } else {
            logComponentError(emptyValues.properties, ComponentType.BUTTON, key)
            ButtonComponent(key, visibility = defaults.visibility)
        }
    }

    /**
     * contentWidth, contentHeight and aspectRatios come from three different per-size maps, under
     * the sizeMap, borderMap and positionMap names, each read by parseSizeMap with its own value
     * type.
     */
    private fun parseIconComponent(iconComponentNode: JsonNode): IconComponent {
        val key = iconComponentNode.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue
        val properties = iconComponentNode.get(emptyValues.properties)
        return if (properties != null) {
            IconComponent(
                id = key,
                margins = properties.parsePadding(),
                value = properties.get(emptyValues.value)?.asText() ?: defaults.emptyStringValue,
                subType =
                parseEnumValue(
                    properties.get(emptyValues.subType)?.asText()
                        ?: defaults.iconSubType.toString(),
                    IconComponent.IconSubType::class.java,
                ),
                size =
                parseEnumValue(
                    properties.get(emptyValues.size)?.asText()
                        ?: defaults.size.toString(),
                    Size::class.java,
                ),
                color = OneColor(properties.get(emptyValues.color)?.asText() ?: defaults.transparentHex),
                visibility = parseVisibility(properties),
                contentWidth = parseSizeMap(properties, emptyValues.sizeMap, Int.serializer()),
                contentHeight = parseSizeMap(properties, emptyValues.borderMap, Int.serializer()),
                aspectRatios = parseSizeMap(properties, emptyValues.positionMap, String.serializer()),
            )
        } else {
            logComponentError(emptyValues.properties, ComponentType.ICON, key)
            IconComponent(key, visibility = defaults.visibility)
        }
    }

    /**
     * The height enum is read from the width field and defaults to "MEDIUM" when that field is
     * missing.
     */
    private fun parseProgressBarComponent(progressBarComponentNode: JsonNode): ProgressBarComponent {
        val key = progressBarComponentNode.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue
        val properties = progressBarComponentNode.get(emptyValues.properties)
        return if (properties != null) {
            ProgressBarComponent(
                id = key,
                value = properties.get(emptyValues.value)?.asText() ?: defaults.emptyStringValue,
                height =
                parseEnumValue(
                    properties.get(emptyValues.width)?.asText()
                        ?: "MEDIUM",
                    ProgressBarComponent.Size::class.java,
                ),
                margins = properties.parsePadding(),
                visibility = parseVisibility(properties),
            )
        } else {
            logComponentError(emptyValues.properties, ComponentType.PROGRESS_BAR, key)
            ProgressBarComponent(key, visibility = defaults.visibility)
        }
    }

    /**
     * Same size maps as the icon, plus contentMode and gradients; applyCornerRadius falls back to
     * defaults.applyCornerRadius both here and in the branch with no properties.
     */
    private fun parseImageComponent(imageComponentNode: JsonNode): ImageComponent {
        val key = imageComponentNode.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue
        val properties = imageComponentNode.get(emptyValues.properties)

        return if (properties != null) {
            ImageComponent(
                id = key,
                relativeSizes = properties.parseRelativeSizes(),
                margins = properties.parsePadding(),
                weight = properties.get(emptyValues.weight)?.toString()?.toFloat() ?: defaults.weight,
                aspectRatios = parseSizeMap(properties, emptyValues.positionMap, String.serializer()),
                contentWidth = parseSizeMap(properties, emptyValues.sizeMap, Int.serializer()),
                contentHeight = parseSizeMap(properties, emptyValues.borderMap, Int.serializer()),
                value = properties.get(emptyValues.value)?.asText() ?: defaults.emptyStringValue,
                contentMode =
                parseEnumValue(
                    properties.get(emptyValues.contentMode)?.asText()
                        ?: defaults.contentMode.toString(),
                    ImageComponent.ContentMode::class.java,
                ),
                gradients = parseImageGradients(properties),
                visibility = parseVisibility(properties),
                applyCornerRadius = properties.get(emptyValues.applyCornerRadius)?.asBoolean() ?: defaults.applyCornerRadius,
            )
        } else {
            logComponentError(emptyValues.properties, ComponentType.IMAGE, key)
            ImageComponent(key, visibility = defaults.visibility, applyCornerRadius = defaults.applyCornerRadius)
        }
    }

    /**
     * Children are parsed before properties are checked, so a stack without properties still keeps
     * its children. Rules and collections pass on to every child.
     */
    private fun parseStackComponent(
        stackComponentNode: JsonNode,
        itemTemplateRules: List<ItemTemplateRule>,
        containerCollections: List<ContainerCollection>,
    ): StackComponent {
        val key = stackComponentNode.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue
        val affectedByChildren =
            parseChildComponents(
                stackComponentNode,
                itemTemplateRules,
                containerCollections,
            )
        val properties = stackComponentNode.get(emptyValues.properties)

        return if (properties != null) {
            StackComponent(
                id = key,
                relativeSizes = properties.parseRelativeSizes(),
                margins = properties.parsePadding(),
                weight = properties.get(emptyValues.weight)?.toString()?.toFloat() ?: defaults.weight,
                children = affectedByChildren,
                action = parseAction(properties),
                aspectRatios = parseSizeMap(properties, emptyValues.positionMap, String.serializer()),
                contentWidth = parseSizeMap(properties, emptyValues.sizeMap, Int.serializer()),
                contentHeight = parseSizeMap(properties, emptyValues.borderMap, Int.serializer()),
                visibility = parseVisibility(properties),
                backgroundColor = OneColor(properties.get(emptyValues.backgroundColor)?.asText() ?: defaults.transparentHex),
                applyCornerRadius = properties.get(emptyValues.applyCornerRadius)?.asBoolean() ?: defaults.applyCornerRadius,
            )
        } else {
            logComponentError(emptyValues.properties, ComponentType.STACK, key)
            StackComponent(
                key,
                children = affectedByChildren,
                visibility = defaults.visibility,
                applyCornerRadius = defaults.applyCornerRadius,
            )
        }
    }

    /**
     * Same order as parseStackComponent, then more fields: alignment from contentAlignment,
     * gravity from position, growth, wrap, and a gradient built from the gradient object's
     * direction and color. Without a gradient object, both parts fall back to
     * defaults.gradientDirection and defaults.transparentHex.
     */
    private fun parseGroupComponent(
        groupComponentNode: JsonNode,
        itemTemplateRules: List<ItemTemplateRule>,
        containerCollections: List<ContainerCollection>,
    ): GroupComponent {
        val key = groupComponentNode.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue
        val affectedByChildren =
            parseChildComponents(
                groupComponentNode,
                itemTemplateRules,
                containerCollections,
            )
        val properties = groupComponentNode.get(emptyValues.properties)
        return if (properties != null) {
            GroupComponent(
                id = key,
                relativeSizes = properties.parseRelativeSizes(),
                paddings = properties.parsePadding(),
                weight = properties.get(emptyValues.weight)?.toString()?.toFloat() ?: defaults.weight,
                children = affectedByChildren,
                action = parseAction(properties),
                margins = properties.parseBorderMargins(),
                growth =
                parseEnumValue(
                    properties.get(emptyValues.growth)?.asText()
                        ?: defaults.growth.toString(),
                    GroupComponent.Growth::class.java,
                ),
                alignment =
                parseEnumValue(
                    properties.get(emptyValues.contentAlignment)?.asText()
                        ?: defaults.relativePosition.toString(),
                    RelativePosition::class.java,
                ),
                gravity =
                parseEnumValue(
                    properties.get(emptyValues.position)?.asText()
                        ?: defaults.relativePosition.toString(),
                    RelativePosition::class.java,
                ),
                applyCornerRadius = properties.get(emptyValues.applyCornerRadius)?.asBoolean() ?: defaults.applyCornerRadius,
                wrap = properties.get(emptyValues.wrap)?.asBoolean() ?: defaults.wrap,
                backgroundColor = OneColor(properties.get(emptyValues.backgroundColor)?.asText() ?: defaults.transparentHex),
                gradientProperty =
                GradientProperty(
                    parseEnumValue(
                        properties.get(emptyValues.gradient)?.get(emptyValues.direction)?.asText()
                            ?: defaults.gradientDirection.toString(),
                        GradientDirection::class.java,
                    ),
                    OneColor(
                        properties.get(emptyValues.gradient)?.get(emptyValues.color)?.asText() ?: defaults.transparentHex,
                    ),
                ),
                visibility = parseVisibility(properties),
            )
        } else {
            logComponentError(emptyValues.properties, ComponentType.GROUP, key)
            GroupComponent(
                key,
                children = affectedByChildren,
                visibility = defaults.visibility,
                applyCornerRadius = defaults.applyCornerRadius,
            )
        }
    }

    /**
     * The rules given here are both stored as itemTemplates and passed to the root component,
     * which is read from the component node itself rather than from properties. No container
     * collections are passed to it.
     */
    private fun parseMultiViewComponent(
        multiViewComponentNode: JsonNode,
        itemTemplateRules: List<ItemTemplateRule>,
    ): MultiViewComponent {
        val key = multiViewComponentNode.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue
        val properties = multiViewComponentNode.get(emptyValues.properties)
        return if (properties != null) {
            MultiViewComponent(
                id = key,
                relativeSizes = properties.parseRelativeSizes(),
                paddings = properties.parsePadding(),
                weight = properties.get(emptyValues.weight)?.toString()?.toFloat() ?: defaults.weight,
                margins = properties.parseBorderMargins(),
                itemTemplates = itemTemplateRules,
                component =
                if (multiViewComponentNode.hasNonNull(emptyValues.rootComponent)) {
                    parseComponent(
                        multiViewComponentNode.get(emptyValues.rootComponent),
                        itemTemplateRules,
                    )
                } else {
                    // Only the missing rootComponent is logged; the builder still returns a
                    // MultiViewComponent with all its other fields parsed.
                    logComponentError(emptyValues.rootComponent, ComponentType.MULTI_VIEW, key)
                    UnimplementedComponent("")
                },
                viewTitle = properties.get(emptyValues.loadBackwards)?.asText() ?: defaults.emptyStringValue,
                feed = properties.get(emptyValues.dataPath)?.asText() ?: defaults.emptyStringValue,
                visibility = parseVisibility(properties),
            )
        } else {
            logComponentError(emptyValues.properties, ComponentType.MULTI_VIEW, key)
            MultiViewComponent(key, visibility = defaults.visibility)
        }
    }

    /**
     * weightSum comes from the per-size columns map as Floats and maxItems from the marginMap map
     * as Ints; loadMore falls back to defaults.loadMore.
     */
    private fun parseGridComponent(
        gridComponentNode: JsonNode,
        itemTemplateRules: List<ItemTemplateRule>,
    ): GridComponent {
        val key = gridComponentNode.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue
        val properties = gridComponentNode.get(emptyValues.properties)
        return if (properties != null) {
            GridComponent(
                id = key,
                relativeSizes = properties.parseRelativeSizes(),
                margins = properties.parsePadding(),
                weight = properties.get(emptyValues.weight)?.toString()?.toFloat() ?: defaults.weight,
                itemTemplates = itemTemplateRules,
                weightSum = parseSizeMap(properties, emptyValues.columns, Float.serializer()),
                gutter =
                parseEnumValue(
                    properties.get(emptyValues.gutter)?.asText()
                        ?: defaults.gutter.toString(),
                    Gutter::class.java,
                ),
                maxItems = parseSizeMap(properties, emptyValues.marginMap, Int.serializer()),
                loadMore = properties.get(emptyValues.loadMore)?.asBoolean() ?: defaults.loadMore,
                visibility = parseVisibility(properties),
            )
        } else {
            logComponentError(emptyValues.properties, ComponentType.GRID, key)
            GridComponent(key, visibility = defaults.visibility)
        }
    }

    private fun parseSliderComponent(
        sliderComponentNode: JsonNode,
        itemTemplateRules: List<ItemTemplateRule>,
    ): SliderComponent {
        val key = sliderComponentNode.get(emptyValues.key)?.asText() ?: defaults.emptyStringValue
        val properties = sliderComponentNode.get(emptyValues.properties)
        return if (properties != null) {
            // The booleans autoplay, disableFocus, repeated and centerMode default to false rather
            // than to Defaults values. autoSlide is null when its field is missing, and otherwise
            // wraps the interval read as a Long.
            SliderComponent(
                id = key,
                relativeSizes = properties.parseRelativeSizes(),
                contentInset = properties.parsePadding(),
                weight = properties.get(emptyValues.weight)?.toString()?.toFloat() ?: defaults.weight,
                itemTemplates = itemTemplateRules,
                margins =
                if (properties.has(emptyValues.margins)) {
                    // has is true even when margins is JSON null, so a null margins field still
                    // picks parseMargins over parseBorderMargins.
                    properties.parseMargins()
                } else {
                    properties.parseBorderMargins()
                },
                weightSum = parseSizeMap(properties, emptyValues.columns, Float.serializer()),
                gutter =
                parseEnumValue(
                    properties.get(emptyValues.gutter)?.asText()
                        ?: defaults.gutter.toString(),
                    Gutter::class.java,
                ),
                maxItems = parseSizeMap(properties, emptyValues.marginMap, Int.serializer()),
                autoplay = properties.get(emptyValues.sliderLoadMore)?.asBoolean() ?: false,
                autoSlide =
                properties.get(
                    emptyValues.autoSlide,
                )?.let { autoSlide ->
                    AutoSlide(
                        autoSlide.get(
                            emptyValues.interval,
                        ).asLong(),
                    )
                },
                disableFocus = properties.get(emptyValues.withPadding)?.asBoolean() ?: false,
                repeated = properties.get(emptyValues.infinite)?.asBoolean() ?: false,
                centerMode = properties.get(emptyValues.pauseOnInteraction)?.asBoolean() ?: false,
                paginationIndicator = parsePaginationIndicator(properties),
                visibility = parseVisibility(properties),
            )
        } else {
            logComponentError(emptyValues.properties, ComponentType.SLIDER, key)
            SliderComponent(key, visibility = defaults.visibility)
        }
    }

    /**
     * A missing paginationIndicator gives PaginationIndicator() with its own defaults. textValue
     * is null for non-text nodes, so such values fall into the else branches below.
     */
    private fun parsePaginationIndicator(propertyNode: JsonNode): PaginationIndicator {
        val indicatorNode = propertyNode.get(emptyValues.paginationIndicator) ?: return PaginationIndicator()
        val margins = indicatorNode.parsePadding()
        // "START" and "END" are matched; anything else, including a missing field, gives CENTER.
        val gravity =
            when (indicatorNode.get(emptyValues.contentAlignment)?.textValue()) {
                "START" -> Gravity.START
                "END" -> Gravity.END
                else -> Gravity.CENTER
            }
        // Here the fallback is END instead: a missing position gives Alignment.END while a missing
        // contentAlignment above gives Gravity.CENTER.
        val alignment =
            when (indicatorNode.get(emptyValues.position)?.textValue()) {
                "START" -> Alignment.START
                "CENTER" -> Alignment.CENTER
                else -> Alignment.END
            }
        // The indicator stays hidden unless indicatorVisible reads as true.
        val visible = indicatorNode.get(emptyValues.indicatorVisible)?.asBoolean() ?: false
        return PaginationIndicator(margins, gravity, alignment, visible)
    }

    /**
     * Public, unlike the other parse methods. The tree node is turned back into JSON text and
     * decoded with the kotlinx Condition serializer using the shared Json settings; any exception
     * is logged with a fixed message and turned into null, so a bad condition does not propagate.
     */
    fun parseCondition(conditionNode: JsonNode): Condition? {
        return try {
            json.decodeFromString(Condition.serializer(), conditionNode.toString())
        } catch (e: Exception) {
            Logger.log("Condition parsing failed")
            null
        }
    }

    /**
     * A missing action field gives null. A result of type OneActionUnknown is logged with the raw
     * JSON but still returned. There is no try/catch here, so a decode exception escapes to the
     * caller of parsePageResponse.
     */
    private fun parseAction(properties: JsonNode): OneAction? {
        // Used to capture all unknown Action types as OneActionUnknown
        return properties.get(emptyValues.action)?.let { action ->
            val attemptConvertToAction = json.decodeFromString(OneAction.serializer(), action.toString())
            if (attemptConvertToAction is OneActionUnknown) {
                Logger.log("Unable to parse action from: ${action.toString()}")
            }
            attemptConvertToAction
        }
    }

    /**
     * DEFAULT_JSON is one instance shared by all parsers.
     */
    companion object {
        val DEFAULT_JSON: Json =
            Json {
                // Lets conditions and actions carry fields their serializers do not declare
                // without failing the decode.
                ignoreUnknownKeys = true
                // Accepts relaxed JSON input when decoding.
                isLenient = true
                // Merges the Advertisement and OneAction serializer modules with +, so both are
                // available to every decode done with this instance.
                serializersModule =
                    Advertisement.serializersModule +
                        OneAction.serializersModule
            }
    }
}
