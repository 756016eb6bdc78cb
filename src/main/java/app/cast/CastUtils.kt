package app.cast

import tv.accedo.one.app.R
import timber.log.Timber

import android.content.Context
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.mediarouter.app.MediaRouteButton
import app.binding.createBindingContext
import app.page.parser.PageResponseParser
import app.user2.PlayerPreferences
import app.user2.UserSession
import app.util.createDeviceInfo
import app.util.getImageUrl
import app.util.getViewColorWithOpacity
import app.util.getViewThemeColor
import app.util.selectStream
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.IntroductoryOverlay
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.images.WebImage
import java.util.concurrent.Executors
import kotlinx.serialization.encodeToString
import org.json.JSONObject
import tv.accedo.one.core.model.content.PlaybackItem
import tv.accedo.one.core.model.content.PlaybackItem.Companion.getContentItemPlayed

/**
 * Only ViewGroup overlays are themed; any other overlay is returned from unchanged.
 */
fun IntroductoryOverlay.applyOverlayTheme() {
    val vg = this as? ViewGroup ?: return

    // Set message text color
    vg.findViewById<TextView>(R.id.mr_cast_text_view)?.apply {
        setTextColor(vg.getViewColorWithOpacity(R.color.media_route_button_color, 0.9f))
    }

    // Access the button inside this overlay
    val routeButton = vg.findViewById<View>(R.id.mr_cast_button) ?: return

    // Fields are matched by the type name containing "InnerZoneDrawable". Any reflection failure
    // is logged rather than thrown, so the overlay stays visible, only untinted.
    try {
        val fields = routeButton.javaClass.declaredFields
        for (field in fields) {
            if (field.type.toString().contains("InnerZoneDrawable", ignoreCase = true)) {
                field.isAccessible = true
                val fieldValue = field.get(routeButton)
                val outerDrawable = fieldValue as? Drawable
                outerDrawable?.colorFilter =
                    PorterDuffColorFilter(vg.getViewThemeColor(R.color.theme_surface), PorterDuff.Mode.SRC_IN)

                // Tint the Paint fields held by the drawable as well
                val innerFields = fieldValue.javaClass.declaredFields
                // Every Paint field held by that drawable gets the same SRC_IN surface color as
                // the drawable itself.
                innerFields.forEach { innerField ->
                    if (innerField.type == Paint::class.java) {
                        innerField.isAccessible = true
                        val paint = innerField.get(fieldValue) as? Paint
                        paint?.colorFilter =
                            PorterDuffColorFilter(vg.getViewThemeColor(R.color.theme_surface), PorterDuff.Mode.SRC_IN)
                    }
                }
            }
        }
    } catch (e: Exception) {
        Timber.e(e, "Failed to set custom theme for cast introductory overlay.")
    }
}

/**
 * Any exception while setting up the cast context is logged and reported as unavailable instead of
 * propagating.
 */
fun Context.isCastAvailable(): Boolean {
    return try {
        val executor = Executors.newSingleThreadExecutor()
        CastContext.getSharedInstance(this, executor)
        // 0 is the success result code
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == 0
    } catch (e: Exception) {
        Timber.w("CastContext is not available, disabling Chromecast.")
        false
    }
}

/**
 * Workaround for google cast API so that we can
 * tint a remote button with a source color
 * @param tintColor - the tint source color
 */
fun MediaRouteButton.setRemoteIndicatorTint(@ColorInt tintColor: Int) {
    val wrapper = ContextThemeWrapper(context, androidx.appcompat.R.style.Widget_AppCompat_ImageButton)
    val typedArray = wrapper.obtainStyledAttributes(null, androidx.mediarouter.R.styleable.MediaRouteButton, androidx.mediarouter.R.attr.mediaRouteButtonStyle, 0)
    val drawable = typedArray.getDrawable(2)
    // The drawable is read before recycle(), which releases the typed array.
    typedArray.recycle()
    if (drawable != null) {
        // Copies the button's current drawable state so the replacement drawable matches the
        // button before the tint is applied.
        drawable.state = this.drawableState
        // SRC_ATOP keeps the drawable's alpha shape and paints it in tintColor.
        drawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(tintColor, BlendModeCompat.SRC_ATOP)
        this.remoteIndicatorDrawable = drawable
    }
}

fun PlaybackItem.buildMediaInfo(
    context: Context,
    user: UserSession,
    isLinear: Boolean
): MediaInfo {
    // A blank preference means subtitles are off; see showSubtitle below.
    val lang = PlayerPreferences(context).getPreferredSubtitle().second
    val stream = this.playbackInfo.selectStream()
    // This is null when no stream is selected or no stream offers a WIDEVINE DRM entry.
    // JSONObject.put with a null value leaves licenseUrl out of customData.
    val licenseUrl = stream
        ?.drms
        ?.firstOrNull { it.type == "WIDEVINE" }
        ?.licenseUrl
    val contentId = this.getContentItemPlayed().id
    val bindingContext = createBindingContext(contentItem)
    // getImageUrl gives back the key itself when nothing resolves, so that result is treated as
    // missing. If landscape is missing, wide is used; if both are missing, no image is added.
    val imageUrl =
        bindingContext.getImageUrl("item.images.still.landscape").takeIf { it != "item.images.still.landscape" }
            ?: bindingContext.getImageUrl("item.images.still.wide").takeIf { it != "item.images.still.wide" }
    val chapters = playbackDescriptor.markers.chapters

    // Cast metadata types: 0 = generic, 1 = movie, 2 = TV show
    val streamType = when (contentItem.subtype) {
        "VIDEO" -> 1
        "TV_SHOW", "TV_SHOW_SEASON", "TV_SHOW_EPISODE" -> 2
        else -> 0
    }
    val metadata = MediaMetadata(streamType).apply {
        putString("com.google.android.gms.cast.metadata.TITLE", contentItem.title ?: "")
        putString("com.google.android.gms.cast.metadata.SUBTITLE", contentItem.description ?: "")

        if (imageUrl != null) {
            addImage(WebImage(Uri.parse(imageUrl)))
        }
        // Season, episode and series title are only set for the TV show subtypes.
        if (streamType == 2) {
            contentItem.seasonNumber?.let {
                putInt("com.google.android.gms.cast.metadata.SEASON_NUMBER", it.toInt())
            }
            contentItem.episodeNumber?.let {
                putInt("com.google.android.gms.cast.metadata.EPISODE_NUMBER", it.toInt())
            }
            contentItem.tvShowTitle?.let {
                putString("com.google.android.gms.cast.metadata.SERIES_TITLE", it)
            }
        }
    }
    val customData = JSONObject().apply {
        put("assetId", contentId)
        // JSONObject.put returns the same object, so run yields the filled nested object.
        put("account", JSONObject().run {
            put("token", user.authToken)
            put("expiration", user.expiration)
            put("refreshToken", user.refreshToken)
            put("deviceInfo", context.createDeviceInfo())
        })
        put("textTrack", JSONObject().run {
            put("languageCode", lang)
            put("showSubtitle", !lang.isBlank())
        })
        put("licenseUrl", licenseUrl)
        put("chapterMarkers", PageResponseParser.DEFAULT_JSON.encodeToString(chapters))
    }

    // Linear content is sent as a live stream; everything else is sent as buffered.
    return MediaInfo.Builder(contentId)
        .setStreamType(if (isLinear) MediaInfo.STREAM_TYPE_LIVE else MediaInfo.STREAM_TYPE_BUFFERED)
        .setContentType("video/mp4")
        .setCustomData(customData)
        .setMetadata(metadata)
        .setContentUrl(contentId)
        .build()
}
