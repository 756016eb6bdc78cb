/*
 * Builds the single shared set of fallback values that component constructors read for any
 * parameter the page JSON omits. Kotlin initialises these properties in declaration order, so a
 * field that reads another must come after it, or it sees null.
 */
package tv.accedo.one.core.model.components

import tv.accedo.one.core.model.components.basic.ButtonComponent
import tv.accedo.one.core.model.components.basic.DownloadButtonComponent
import tv.accedo.one.core.model.components.basic.IconComponent
import tv.accedo.one.core.model.components.basic.ImageComponent
import tv.accedo.one.core.model.components.data.PaginationIndicator
import tv.accedo.one.core.model.components.layout.GroupComponent
import tv.accedo.one.core.model.components.template.ItemTemplate
import tv.accedo.one.core.model.components.template.PageTemplate

/**
 * Members that other defaults use are declared first: the global defaultValues is not yet set
 * while this class is built, so nothing here may call a constructor that reads it.
 *
 * The values a component takes for whatever the page JSON leaves out.
 */
class Defaults {
    val emptyStringValue: String = ""
    val relativeSize: RelativeSize = RelativeSize.FILL_PARENT
    /**
     * Reads relativeSize, declared just above, and pairs it with FIT_CONTENT.
     */
    val relativeSizes: RelativeSizes = RelativeSizes(relativeSize, RelativeSize.FIT_CONTENT)
    /**
     * One instance shared by every component that takes this default.
     */
    val margins: Margins = Margins()
    val weight: Float = 1f
    /**
     * weightSum and maxItems are single mutable maps shared by every component that takes them, so
     * a write here would change the default for all of them.
     */
    val weightSum: HashMap<SizeEnum, Float> = HashMap()
    val maxItems: HashMap<SizeEnum, Int> = HashMap()
    val gutter: Gutter = Gutter.NONE
    val loadMore: Boolean = false
    val autoplay: Boolean = false
    val repeated: Boolean = false
    val centerMode: Boolean = false
    val wrap: Boolean = false
    val applyCornerRadius: Boolean = false
    /**
     * A slide every 5000 milliseconds, that is every five seconds.
     */
    val autoSlide: AutoSlide = AutoSlide(5000L)
    val paginationIndicator: PaginationIndicator = PaginationIndicator()
    /**
     * A component with an empty id, for types the app does not support.
     */
    val unimplementedComponent: OneComponent = UnimplementedComponent("")
    /**
     * Null means no visibility rule.
     */
    val visibility: Condition? = null
    val transparentHex: String = "#00000000"
    /**
     * Reads transparentHex, so it must come after it.
     */
    val transparentColor: OneColor = OneColor(transparentHex)
    val textClass: TextClass = TextClass.BODY
    val relativePosition: RelativePosition = RelativePosition.START
    val gradientDirection: GradientDirection = GradientDirection.DOWN
    val growth: GroupComponent.Growth = GroupComponent.Growth.RIGHT
    val design: ButtonComponent.Design = ButtonComponent.Design.PRIMARY
    /**
     * Both arguments are passed explicitly, so ButtonIcon's own defaults, which read
     * defaultValues, are not evaluated while defaultValues is still being built; an empty value
     * means no icon.
     */
    val buttonIcon: ButtonComponent.ButtonIcon = ButtonComponent.ButtonIcon(emptyStringValue, relativePosition)
    val style: DownloadButtonComponent.Style = DownloadButtonComponent.Style.ICON
    val iconSubType: IconComponent.IconSubType = IconComponent.IconSubType.NORMAL
    val size: Size = Size.MEDIUM
    val contentMode: ImageComponent.ContentMode = ImageComponent.ContentMode.FILL
    val scrollDirection: PageTemplate.ScrollDirection = PageTemplate.ScrollDirection.VERTICAL
    val itemTemplate: ItemTemplate = ItemTemplate()
}

/**
 * The one instance that every default parameter in the components reads.
 */
val defaultValues = Defaults()
