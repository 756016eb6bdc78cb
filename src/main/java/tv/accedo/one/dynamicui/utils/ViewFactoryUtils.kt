package tv.accedo.one.dynamicui.utils

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.core.view.children
import app.binding.ConditionEvaluator
import app.binding.RootDictionary
import app.binding.createDictionary
import app.util.dpToPx
import app.util.dpToPxInt
import app.util.getDrawableSafe
import app.util.theme
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.CornerRadius
import tv.accedo.one.core.model.components.Gutter
import tv.accedo.one.core.model.components.Margins
import tv.accedo.one.core.model.components.OneComponent
import tv.accedo.one.core.model.components.RelativePosition
import tv.accedo.one.core.model.components.RelativeSize
import tv.accedo.one.core.model.components.RelativeSizes
import tv.accedo.one.core.model.components.SizeEnum
import tv.accedo.one.core.model.components.basic.ImageComponent
import tv.accedo.one.core.model.components.data.GridComponent
import tv.accedo.one.core.model.components.template.ContainerTemplate
import tv.accedo.one.core.model.components.template.ItemTemplateRule
import viewfactory.ViewFactory

/** Helpers the dynamic UI's views share to turn component properties into view properties. */
object ViewFactoryUtils {
    /** The drawable resource named [name], or null when there is none. */
    fun getIconDrawable(context: Context, name: String): Drawable? = context.getDrawableSafe(name)

    /** The drawable resource named [name] tinted with [tint], or null when there is none. */
    fun createIconDrawable(context: Context, name: String, @ColorInt tint: Int): Drawable? =
        getIconDrawable(context, name)?.mutate()?.apply { setTint(tint) }

    /** The horizontal gravity of [alignment]. */
    fun alignmentToGravity(alignment: RelativePosition): Int = when (alignment) {
        RelativePosition.START -> Gravity.START
        RelativePosition.CENTER -> Gravity.CENTER_HORIZONTAL
        RelativePosition.END -> Gravity.END
    }

    /** [alignmentToGravity] under the name some views call it by. */
    fun toGravity(alignment: RelativePosition): Int = alignmentToGravity(alignment)

    fun loadDrawable(context: Context, name: String): Drawable? = if (name.isEmpty()) null else getIconDrawable(context, name)

    fun createTintedDrawable(context: Context, name: String, @ColorInt tint: Int): Drawable? = createIconDrawable(context, name, tint)

    /** [drawable] with its bounds set to [width] x [height] pixels. */
    fun sizeDrawable(context: Context, drawable: Drawable, width: Int, height: Int): Drawable =
        drawable.mutate().apply { setBounds(0, 0, width, height) }

    /**
     * The breakpoint of the current screen width (in dp): below 375 XSMALL, 600 SMALL, 960 MEDIUM,
     * 1280 LARGE, else XLARGE.
     */
    fun currentSize(context: Context): SizeEnum {
        val widthDp = context.resources.configuration.screenWidthDp
        return when {
            widthDp < 375 -> SizeEnum.XSMALL
            widthDp < 600 -> SizeEnum.SMALL
            widthDp < 960 -> SizeEnum.MEDIUM
            widthDp < 1280 -> SizeEnum.LARGE
            else -> SizeEnum.XLARGE
        }
    }

    /**
     * The value of [values] for the current breakpoint: the one of the largest breakpoint not above
     * it, else that of the smallest one given, else [default].
     */
    fun <T> resolveSize(context: Context, values: Map<SizeEnum, T>, default: T): T {
        if (values.isEmpty()) return default
        val current = currentSize(context)
        return SizeEnum.values().filter { it <= current }.lastOrNull { values.containsKey(it) }?.let { values[it] }
            ?: SizeEnum.values().firstOrNull { values.containsKey(it) }?.let { values[it] }
            ?: default
    }

    fun resolveDimension(context: Context, values: Map<SizeEnum, Int>, default: Int): Int = resolveSize(context, values, default)

    fun resolvePadding(context: Context, values: Map<SizeEnum, Int>, default: Int): Int = resolveSize(context, values, default)

    fun resolveMargin(context: Context, values: Map<SizeEnum, Int>, default: Int): Int = resolveSize(context, values, default)

    fun resolveInt(context: Context, values: Map<SizeEnum, Int>, default: Int): Int = resolveSize(context, values, default)

    /** The weight for the current breakpoint, 1 when none is given. */
    fun resolveWeight(context: Context, values: Map<SizeEnum, Float>): Float = resolveSize(context, values, 1f)

    fun sumWeights(context: Context, values: Map<SizeEnum, Float>): Float = resolveWeight(context, values)

    /** The number of columns of a row whose weight sum is [weightSum], at least 1. */
    fun columnsFor(context: Context, weightSum: Map<SizeEnum, Float>): Int = resolveWeight(context, weightSum).toInt().coerceAtLeast(1)

    /** The aspect ratio ("w:h") for the current breakpoint, 16:9 when none is given. */
    fun resolveAspectRatios(context: Context, aspectRatios: Map<SizeEnum, String>): String = resolveSize(context, aspectRatios, "16:9")

    fun getDimensionRatio(context: Context, aspectRatios: Map<SizeEnum, String>): String = resolveAspectRatios(context, aspectRatios)

    /**
     * The cells a highlighted item spans (in rows and columns): the weight of the first item
     * template, at least 1.
     */
    fun calculateHighlightSpan(context: Context, itemTemplates: List<ItemTemplateRule>, weightSum: Map<SizeEnum, Float>): Int =
        itemTemplates.firstOrNull()?.let { resolveWeight(context, it.templateWeights).toInt() }
            ?.coerceIn(1, columnsFor(context, weightSum)) ?: 1

    fun countRows(component: GridComponent, context: Context): Int =
        calculateHighlightSpan(context, component.itemTemplates, component.weightSum)

    /** The space between grid or slider items in pixels. */
    fun calculateGutterSize(gutter: Gutter, context: Context): Int = context.dpToPxInt(
        when (gutter) {
            Gutter.NONE -> 0
            Gutter.SMALL -> 8
            Gutter.MEDIUM -> 16
            Gutter.LARGE -> 24
        }
    )

    /**
     * The corner radius in whole pixels: none unless [applyCornerRadius]; else the "cornerRadius" of the
     * item template's properties, then of the container's, then the theme's.
     */
    fun getCornerRadius(
        context: Context,
        containerProperties: Map<String, Any?>,
        itemTemplateProperties: Map<String, Any?>,
        applyCornerRadius: Boolean
    ): Int {
        if (!applyCornerRadius) return 0
        val name = (itemTemplateProperties["cornerRadius"] ?: containerProperties["cornerRadius"])?.toString()?.uppercase()
        val radius = CornerRadius.values().firstOrNull { it.name == name } ?: GlobalBindingContext.current.theme.cornerRadius
        return when (radius) {
            CornerRadius.NONE -> 0
            CornerRadius.SMALL -> context.dpToPxInt(4)
            CornerRadius.MEDIUM -> context.dpToPxInt(8)
            CornerRadius.LARGE -> context.dpToPxInt(16)
        }
    }

    fun calculateCornerRadius(context: Context, containerProperties: Map<String, Any?>, itemTemplateProperties: Map<String, Any?>, applyCornerRadius: Boolean): Float =
        getCornerRadius(context, containerProperties, itemTemplateProperties, applyCornerRadius).toFloat()

    fun cornerRadius(context: Context, containerProperties: Map<String, Any?>, itemTemplateProperties: Map<String, Any?>, applyCornerRadius: Boolean): Int =
        getCornerRadius(context, containerProperties, itemTemplateProperties, applyCornerRadius)

    /** The layout size of [relativeSize]. */
    fun toPixels(relativeSize: RelativeSize): Int = when (relativeSize) {
        RelativeSize.FILL_PARENT -> ViewGroup.LayoutParams.MATCH_PARENT
        RelativeSize.FIT_CONTENT -> ViewGroup.LayoutParams.WRAP_CONTENT
    }

    private fun LinearLayout.LayoutParams.withMargins(context: Context, margins: Margins) = apply {
        setMargins(
            context.dpToPxInt(resolveMargin(context, margins.left, 0)),
            context.dpToPxInt(resolveMargin(context, margins.top, 0)),
            context.dpToPxInt(resolveMargin(context, margins.right, 0)),
            context.dpToPxInt(resolveMargin(context, margins.bottom, 0))
        )
    }

    /** Layout params of the given sizes, margins (dp per breakpoint) and weight. */
    fun createLayoutParams(context: Context, relativeSizes: RelativeSizes, margins: Margins, weight: Float): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(toPixels(relativeSizes.width), toPixels(relativeSizes.height), weight).withMargins(context, margins)

    /** Layout params of the given sizes and margins, placed at [alignment]. */
    fun createLayoutParams(context: Context, relativeSizes: RelativeSizes, margins: Margins, alignment: RelativePosition): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(toPixels(relativeSizes.width), toPixels(relativeSizes.height)).withMargins(context, margins).apply {
            gravity = alignmentToGravity(alignment)
        }

    fun createTextLayoutParams(context: Context, relativeSizes: RelativeSizes, margins: Margins, weight: Float): LinearLayout.LayoutParams =
        createLayoutParams(context, relativeSizes, margins, weight)

    /** Layout params of [width] x [height] pixels. */
    fun createFixedLayoutParams(context: Context, width: Int, height: Int, margins: Margins, weight: Float): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(width, height, weight).withMargins(context, margins)

    /**
     * Layout params of the explicit content width and height (dp per breakpoint); a side without
     * one follows from the other through the aspect ratio, or from [relativeSizes].
     */
    fun createLayoutParams(
        context: Context,
        relativeSizes: RelativeSizes,
        contentWidth: Map<SizeEnum, Int>,
        contentHeight: Map<SizeEnum, Int>,
        aspectRatios: Map<SizeEnum, String>,
        margins: Margins,
        weight: Float
    ): LinearLayout.LayoutParams {
        val width = resolveSize<Int?>(context, contentWidth, null)?.let { context.dpToPxInt(it) }
        val height = resolveSize<Int?>(context, contentHeight, null)?.let { context.dpToPxInt(it) }
        val ratio = resolveSize<String?>(context, aspectRatios, null)?.split(":")
            ?.let { (w, h) -> w.toFloat() / h.toFloat() }
        val finalWidth = width ?: if (height != null && ratio != null) (height * ratio).toInt() else toPixels(relativeSizes.width)
        val finalHeight = height ?: if (width != null && ratio != null) (width / ratio).toInt() else toPixels(relativeSizes.height)
        return LinearLayout.LayoutParams(finalWidth, finalHeight, weight).withMargins(context, margins)
    }

    fun createSizedLayoutParams(
        context: Context,
        relativeSizes: RelativeSizes,
        contentWidth: Map<SizeEnum, Int>,
        contentHeight: Map<SizeEnum, Int>,
        aspectRatios: Map<SizeEnum, String>,
        margins: Margins,
        weight: Float
    ): LinearLayout.LayoutParams = createLayoutParams(context, relativeSizes, contentWidth, contentHeight, aspectRatios, margins, weight)

    fun getScaleType(contentMode: ImageComponent.ContentMode): ImageView.ScaleType = when (contentMode) {
        ImageComponent.ContentMode.FILL -> ImageView.ScaleType.CENTER_CROP
        ImageComponent.ContentMode.FIT -> ImageView.ScaleType.FIT_CENTER
    }

    /** The binding element that gives an item its position, as `index`. */
    fun indexKey(index: Int): RootDictionary = createDictionary("index", index)

    fun indexElement(index: Int): RootDictionary = indexKey(index)

    /** The first rule whose condition holds in [bindingContext] (a rule without one always holds). */
    fun findMatchingRule(itemTemplates: List<ItemTemplateRule>, bindingContext: BindingContext): ItemTemplateRule? =
        itemTemplates.firstOrNull { rule ->
            rule.condition?.let { ConditionEvaluator.evaluateConditionSafely(it, bindingContext) } ?: true
        }

    /** The index of the first rule that matches in [bindingContext], -1 when none does. */
    fun findTemplateIndex(itemTemplates: List<ItemTemplateRule>, bindingContext: BindingContext): Int =
        findMatchingRule(itemTemplates, bindingContext)?.let { itemTemplates.indexOf(it) } ?: -1

    /**
     * Shows the [emptyFeedTemplate] in [containerView] in place of its other children, bound to the
     * feed; without a template the container is hidden.
     */
    suspend fun bindEmptyFeed(
        containerView: ViewGroup,
        container: OneComponent,
        bindingContext: BindingContext,
        feedContext: BindingContext,
        emptyFeedTemplate: ContainerTemplate?,
        viewFactory: ViewFactory,
        actionListener: ViewFactory.ActionListener,
        pageProperties: Map<String, Any?>,
        containerProperties: Map<String, Any?>,
        itemTemplateProperties: Map<String, Any?>,
    ) {
        if (emptyFeedTemplate == null) {
            containerView.visibility = View.GONE
            return
        }
        containerView.findViewWithTag<View>(EMPTY_FEED_TAG)?.let { containerView.removeView(it) }
        containerView.children.forEach { it.visibility = View.GONE }
        val emptyView = viewFactory.createView(
            containerView.context,
            emptyFeedTemplate.component,
            null,
            actionListener,
            pageProperties,
            containerProperties + emptyFeedTemplate.properties,
            itemTemplateProperties,
        )
        emptyView.tag = EMPTY_FEED_TAG
        containerView.addView(emptyView)
        (emptyView as? ViewFactory.BindableView)?.apply {
            setBindingContext(bindingContext.withContext(feedContext))
            refresh()
        }
    }

    private const val EMPTY_FEED_TAG = "emptyFeed:container"
}
