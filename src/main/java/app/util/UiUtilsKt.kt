package app.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.StyleRes
import theme.ThemeColors
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.components.TextClass
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.PaginatedResponse
import tv.accedo.one.core.model.content.PlaybackDescriptor
import tv.accedo.one.core.model.content.VideoStream

/** The layout inflater of [context]. */
fun getLayoutInflater(context: Context): LayoutInflater = LayoutInflater.from(context)

@JvmName("getContextLayoutInflater")
fun Context.getLayoutInflater(): LayoutInflater = LayoutInflater.from(this)

val Context.layoutInflater: LayoutInflater @JvmName("getLayoutInflaterOf") get() = LayoutInflater.from(this)

/** The text appearance (R.style) of [textClass]. */
@StyleRes
fun textClassToStyle(textClass: TextClass): Int = textClass.toBdsTextStyle()

/** A dark theme is one whose solid background is not a light color. */
fun isDarkTheme(context: Context): Boolean = !context.getThemeColor(ThemeColors.solidBackground).isLightColor()

fun isDarkMode(context: Context): Boolean = isDarkTheme(context)

@JvmName("isContextDarkMode")
fun Context.isDarkMode(): Boolean = isDarkTheme(this)

/** TVs and tablets get the large-screen layouts. */
fun isLargeScreen(context: Context): Boolean = context.isTvDevice || context.isTablet

val Context.isLargeScreen: Boolean @JvmName("isContextLargeScreen") get() = isLargeScreen(this)

/** Whether the TV (leanback) layouts are used. */
fun Context?.isTvLayout(): Boolean = isTvDevice

/** Desktop-like devices: Chrome OS and the desktop modes. */
fun isLargeFormFactor(context: Context): Boolean =
    context.isChromeOsDevice || context.isLinuxDesktop || context.isWindowsDesktop

/** Runs [block] once, as soon as this view has been measured. */
fun <T : View> T.afterMeasured(block: T.() -> Unit) = doOnLayout { it.block() }

/** The stream [selectStream] picks among [types]. */
fun PlaybackDescriptor.PlaybackInfo.selectBestVideoStream(
    types: List<Enum<*>> = listOf(VideoStream.StreamType.HLS, VideoStream.StreamType.DASH)
): VideoStream? = selectStream(types)

/** The binding context of a feed page loaded from [feed]. */
fun buildFeedBindingContext(response: PaginatedResponse, feed: String): BindingContext = response.toBindingContext(feed)

/** The items of [response] within [maxItems]. */
fun limitPageItems(response: PaginatedResponse, maxItems: Int): List<ContentItem> = response.dataWithinLimit(maxItems)

/** Whether a next page of [response] may be loaded within [maxItems]. */
fun canLoadMore(response: PaginatedResponse, maxItems: Int): Boolean = response.hasMoreWithinLimit(maxItems)

/** [findParentalGuidanceRating] of a list read from a binding context (its maps of strings). */
@Suppress("UNCHECKED_CAST")
fun findParentalGuidanceRating(ratings: List<*>): Pair<String, String>? =
    ratings.filterIsInstance<Map<String, String>>().findParentalGuidanceRating()

/** The nearest ancestor of [view] whose class is exactly [T]. */
internal inline fun <reified T : View> findAncestorOfType(view: View): T? = view.findAncestorOfType(T::class.java)
