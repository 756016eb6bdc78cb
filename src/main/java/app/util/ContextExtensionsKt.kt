package app.util

import tv.accedo.one.app.R
import android.accessibilityservice.AccessibilityServiceInfo
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.RawRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.net.toUri
import androidx.lifecycle.AndroidViewModel
import app.ads.AdIdProvider
import app.consent.ConsentMapper
import app.consent.TcfConsentReader
import app.consent.model.ConsentData
import app.device.toCoreApplication
import app.device.isAmazonDevice
import app.device.isAmazonTablet
import app.device.isChromeArc
import app.device.isDesktopMode
import app.device.isFireTv
import app.device.isLeanback
import app.device.isLeanbackNotFireTv
import app.device.isLegacyFireTv
import app.device.isPhone
import app.device.isSamsungDesktopMode
import app.device.isTablet
import app.device.isTabletNotAmazon
import app.logging.Logger
import app.resources.DrawableLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.UUID
import kotlin.math.roundToInt

/**
 * Checks if the app is in the foreground. This code relies on
 * [ActivityManager.getRunningAppProcesses].
 *
 * @return A [Boolean] representing if the app is in the foreground.
 */
public fun Context.isAppInForeground(): Boolean {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val runningAppProcesses = activityManager.runningAppProcesses

    val foregroundProcesses = runningAppProcesses.filter {
        @Suppress("DEPRECATION")
        it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    val appProcesses = ArrayList<String>()
    foregroundProcesses.forEach { appProcesses.addAll(it.pkgList) }
    // The app counts as foreground only if its own package appears in the package list of a
    // process with foreground importance.
    return (appProcesses.contains(packageName)).also {
        Logger.debug("isAppInForeground $it")
    }
}

/**
 * Returns whether the application is running in debug mode.
 *
 * @return A [Boolean] representing whether the application is in debug mode.
 */
public val Context.isDebuggable: Boolean
    get() = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

/**
 * Name-based UUID derived from the Android ID.
 */
public val Context?.deviceUuid: String
    get() = UUID.nameUUIDFromBytes(getAndroidId().toByteArray()).toString()

/**
 * Checks whether the device is currently connected to a network.
 *
 * @return A [Boolean] indicating whether there is an internet connection.
 */
@Suppress("DEPRECATION")
public fun Context.isNetworkConnected(): Boolean {
    val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // From M on only the active network counts. Before M, any network with the internet capability
    // makes this true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val activeNetwork = connMgr.activeNetwork ?: return false
        val networkCapabilities = connMgr.getNetworkCapabilities(activeNetwork)
        return networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    val networks = connMgr.allNetworks
    for (network in networks) {
        val networkCapabilities = connMgr.getNetworkCapabilities(network)
        if (networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true) return true
    }
    return false
}

/**
 * Each device flag prefers the value held by the core application. If that is null it is computed
 * from the Application context. A null context, or one whose application context is not an
 * Application, gives false.
 */
public val Context?.isTablet: Boolean
    get() = this?.toCoreApplication()?.isTablet
        ?: (this?.applicationContext as? Application)?.let { it.isTablet() } ?: false

public val Context?.isPhone: Boolean
    get() = this?.toCoreApplication()?.isPhone
        ?: (this?.applicationContext as? Application)?.let { it.isPhone() } ?: false

public val Context?.isChromeOsDevice: Boolean
    get() = this?.toCoreApplication()?.isChromeArc
        ?: (this?.applicationContext as? Application)?.let { it.isChromeArc() } ?: false

public val Context?.isLinuxDesktop: Boolean
    get() = this?.toCoreApplication()?.isDesktopMode
        ?: (this?.applicationContext as? Application)?.let { it.isDesktopMode() } ?: false

public val Context?.isWindowsDesktop: Boolean
    get() = this?.toCoreApplication()?.isSamsungDesktopMode
        ?: (this?.applicationContext as? Application)?.let { it.isSamsungDesktopMode() } ?: false

public val Context?.isAutomotiveDevice: Boolean
    get() = this?.toCoreApplication()?.isTabletNotAmazon
        ?: (this?.applicationContext as? Application)?.let { it.isTabletNotAmazon() } ?: false

public val Context?.isCarDevice: Boolean
    get() = this?.toCoreApplication()?.isAmazonTablet
        ?: (this?.applicationContext as? Application)?.let { it.isAmazonTablet() } ?: false

public val Context?.isAmazonDevice: Boolean
    get() = this?.toCoreApplication()?.isAmazon
        ?: (this?.applicationContext as? Application)?.let { it.isAmazonDevice() } ?: false

public val Context?.isAndroidTv: Boolean
    get() = this?.toCoreApplication()?.isLeanbackNotFireTv
        ?: (this?.applicationContext as? Application)?.let { it.isLeanbackNotFireTv() } ?: false

public val Context?.isWearDevice: Boolean
    get() = this?.toCoreApplication()?.isLegacyFireTv
        ?: (this?.applicationContext as? Application)?.let { it.isLegacyFireTv() } ?: false

public val Context?.isTvDevice: Boolean
    get() = this?.toCoreApplication()?.isLeanback
        ?: (this?.applicationContext as? Application)?.let { it.isLeanback() } ?: false

public val Context?.isTelevisionDevice: Boolean
    get() = this?.toCoreApplication()?.isFireTv
        ?: (this?.applicationContext as? Application)?.let { it.isFireTv() } ?: false

/**
 * Returns whether a Screen Reader Accessibility service is enabled.
 *
 * @return True if a screen reader is detected, false otherwise.
 */
public val Context?.isAccessibilityServiceEnabled: Boolean
    get() {
        val am = this?.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        return am?.let {
            when {
                // Only services giving spoken feedback count; other enabled accessibility services
                // leave this false.
                !it.isEnabled -> false
                it.getEnabledAccessibilityServiceList(
                    AccessibilityServiceInfo.FEEDBACK_SPOKEN
                ).isNotEmpty() -> true
                else -> false
            }
        } ?: false
    }

public fun Activity.hideKeyboard(): Boolean? {
    val imm = ContextCompat.getSystemService(this, InputMethodManager::class.java)
    // Null means there is no input method manager or no focused view. Otherwise this is the result
    // of hideSoftInputFromWindow.
    return imm?.let { manager ->
        currentFocus?.let { manager.hideSoftInputFromWindow(it.windowToken, InputMethodManager.HIDE_NOT_ALWAYS) }
    }
}

public fun Context.inflateView(resource: Int, root: ViewGroup?, attachToRoot: Boolean): View = inflater.inflate(resource, root, attachToRoot)

/**
 * Reads raw resource text from a given resource id.
 *
 * @param resId The resource id of the raw resource, e.g. [R.raw.your_resource].
 * @return The raw resource text.
 */
public fun Context.readRawResourceText(@RawRes resId: Int): String =
    BufferedReader(InputStreamReader(resources.openRawResource(resId), Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use { reader ->
        reader.readText()
    }

/**
 * A convenience wrapper for [ContextCompat.registerReceiver].
 *
 * This extension method applies the RECEIVER_NOT_EXPORTED flag to ensure we do
 * not receive any external broadcast intents.
 */
@SuppressLint("WrongConstant")
public fun Context.registerReceiverNotExported(receiver: BroadcastReceiver, intentFilter: IntentFilter): Intent? {
    // Broadcasts sent by other apps are not delivered to this receiver. The returned Intent is a
    // matching sticky broadcast, or null.
    val flug = ContextCompat.RECEIVER_NOT_EXPORTED
    return ContextCompat.registerReceiver(this, receiver, intentFilter, flug)
}

/**
 * A convenience wrapper for [ContextCompat.registerReceiver].
 *
 * This extension method applies the RECEIVER_EXPORTED flag to ensure we receive any external broadcast.
 */
@SuppressLint("WrongConstant")
public fun Context.registerReceiverExported(receiver: BroadcastReceiver, intentFilter: IntentFilter): Intent? {
    val flug = ContextCompat.RECEIVER_EXPORTED
    return ContextCompat.registerReceiver(this, receiver, intentFilter, flug)
}

public fun Context.startFirstAvailableActivity(intents: Array<Intent>) {
    // Intents are tried in order and the first that starts ends the loop. Each
    // ActivityNotFoundException is logged, and an empty array throws straight away.
    for (intent in intents) {
        try {
            startActivity(intent)
            return
        } catch (e: ActivityNotFoundException) {
            Logger.error(e)
        }
    }
    throw ActivityNotFoundException(
        "No Activity found to handle any of given intents."
    )
}

/**
 * Function to check if the device has **Custom Tabs** support.
 *
 * @return true if **Custom Tabs** are supported
 */
public fun Context.hasCustomTabsSupport(): Boolean {
    // This http URI only serves to list every browsable handler. A package supports Custom Tabs
    // when it also resolves the Custom Tabs service action.
    val browsableIntent = Intent()
        .setAction(Intent.ACTION_VIEW)
        .addCategory(Intent.CATEGORY_BROWSABLE)
        .setData(Uri.fromParts("http", "", null))

    // The list of all the packages that resolve the VIEW intent for http://
    val resolvedActivityList =
        packageManager.queryIntentActivities(browsableIntent, 0)

    for (besolvedInfo in resolvedActivityList) {
        // Get all services that can handle the actions for the specific package
        val serviceIntent = Intent()
        serviceIntent.action = "android.support.customtabs.action.CustomTabsService"
        serviceIntent.setPackage(besolvedInfo.activityInfo.packageName)

        // If any of the service matches, we know that the browser package
        // supports custom tabs.
        if (packageManager.resolveService(serviceIntent, 0) != null) {
            return true
        }
    }
    return false
}

public fun Context.unregisterReceiverSafely(receiver: BroadcastReceiver) {
    // Unregistering a receiver that is not registered throws IllegalArgumentException. Any
    // exception is caught and only logged.
    try {
        unregisterReceiver(receiver)
    } catch (e: Exception) {
        Logger.warn("Ignoring exception when unregistering receiver: ${receiver.javaClass.simpleName}")
    }
}

public fun Context.createDeviceInfo(
    includeAttributes: Boolean = true,
    includeLegal: Boolean = true
): JsonObject {
    val root = buildJsonObject {
        // nameUUIDFromBytes gives a version 3 (MD5) UUID, so the id stays the same for as long as
        // the Android ID does.
        put("id", deviceUuid)

        val bindingContext = GlobalBindingContext.current
        putJsonObject("hardware") {
            put("manufacturer", bindingContext.getPlatformMake())
            put("model", getDeviceMarketingName())
            put("version", bindingContext.getPlatformModel())
        }

        putJsonObject("display") {
            put("formFactor", deviceFormFactor.uppercase())
            val displayMetrics = resources.displayMetrics
            put("width", displayMetrics.widthPixels)
            put("height", displayMetrics.heightPixels)
        }

        putJsonObject("os") {
            put("name", bindingContext.getPlatformOs())
            put("version", bindingContext.getPlatformOsVersion())
        }

        if (includeAttributes) {
            putJsonObject("attributes") {
                // An empty evaluation result adds nothing, leaving "attributes" as an empty
                // object.
                val anid = bindingContext.evaluate("{{analytics.mParticle.userId}}").takeIf { it.isNotEmpty() }
                anid?.let { put("mparticle/id", it) }
            }
        }

        if (includeLegal) {
            val typeKeyPath = "user.consent.type"
            // Only a path containing "{{" is evaluated first; the path is then split on dots, e.g.
            // ["user", "consent", "type"], to walk global storage.
            val resolvedType = if (typeKeyPath.contains("{{")) bindingContext.evaluate(typeKeyPath) else typeKeyPath
            val typeStr = bindingContext.variables.resolveKeyPath(resolvedType.split(".")) as? String

            val gdprKeyPath = "user.consent.gdpr"
            val resolvedGdpr = if (gdprKeyPath.contains("{{")) bindingContext.evaluate(gdprKeyPath) else gdprKeyPath
            // A missing path or a value of another type yields null here rather than an exception.
            val gdprData = bindingContext.variables.resolveKeyPath(resolvedGdpr.split(".")) as? ConsentData

            val tcfString = TcfConsentReader(this@createDeviceInfo).readTcfString()

            putJsonObject("legal") {
                // A blank TCF string omits the "tcfv2" key entirely.
                if (tcfString.isNotBlank()) {
                    put("tcfv2", tcfString)
                }

                // Custom vendors are written only when the stored type equals GDPR's string form
                // and GDPR data is present. Otherwise "legal" holds at most the TCF string and can
                // be an empty object.
                if (typeStr == ConsentManagementPlugin.ConsentType.GDPR.toString() && gdprData != null) {
                    putJsonArray("customVendors") {
                        gdprData.vendors.forEach { vendor ->
                            addJsonObject {
                                // A null or blank custom id falls back to the vendor id.
                                put("id", vendor.customId.takeIf { !it.isNullOrBlank() } ?: vendor.vendorId)
                                if (vendor.hasGdprConsents()) {
                                    putJsonObject("gdpr") {
                                        putJsonObject("consents") {
                                            vendor.getPurposeConsents().forEach { (id, granted) ->
                                                val customId = ConsentMapper.mapPurpose(ConsentData.PurposeIds, id)
                                                // Purposes that ConsentMapper maps to null are left
                                                // out, so "consents" can end up empty.
                                                customId?.let { put(it, granted) }
                                            }
                                        }
                                    }
                                } else {
                                    // Vendors without GDPR consents still carry a "gdpr" key, set
                                    // to an explicit JSON null rather than omitted.
                                    put("gdpr", null as String?)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    return root
}

/**
 * Builds a JSON object holding the current connection type.
 */
public fun Context.createDeviceType(): JsonObject {
    return buildJsonObject {
        put("type", getConnectionType())
    }
}

public fun Context.dpToPx(dp: Float): Int {
    val displayMetrics = resources.displayMetrics
    // On TV devices the density is halved before scaling. At density 2.0, 10dp becomes 10px
    // instead of 20px. The product is truncated toward zero, so 7.9px becomes 7.
    val scalingMultiplier = if (isTvDevice) displayMetrics.density / 2 else displayMetrics.density
    return (dp * scalingMultiplier).toInt()
}

public fun Context.dpToPxInt(dp: Int): Int {
    return dpToPx(dp.toFloat())
}

/**
 * Attempts to retrieve the [Activity] associated with this [Context].
 *
 * Since [Context] can be a sub-Context, this method unwraps the [Context]
 * using [ContextWrapper.getBaseContext] until it finds an [Activity] instance.
 *
 * @return The associated [Activity], or `null` if none can be found.
 */
public fun Context.getActivity(): Activity? {
    var currentContext = this
    // Unwrapping stops at the first context that is not a ContextWrapper. An Application or
    // Service context is checked against Activity and returns null.
    while (currentContext is ContextWrapper) {
        if (currentContext is Activity) {
            return currentContext
        }
        currentContext = currentContext.baseContext
    }
    return null
}

/**
 * Returns the package name of the first activity that handles a browsable
 * [Intent.ACTION_VIEW] intent with a `https://` scheme, matching only default activities.
 *
 * @return The package name of that browser app, or `null` if none is installed.
 */
public fun Context.getDefaultBrowserPackage(): String? = Intent(Intent.ACTION_VIEW, "https://".toUri())
    .addCategory(Intent.CATEGORY_BROWSABLE)
    .let { intent ->
        val resolvedActivities = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
            )
        } else {
            packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        }
        resolvedActivities.firstOrNull()?.activityInfo?.packageName
    }

/**
 * Suspending function that retrieves the Advertising ID using coroutines.
 * It uses [Dispatchers.IO] to dispatch the work and resumes the coroutine when the result is available.
 */
public suspend fun Context.getAdTrackingInfo(): AdTrackingInfo {
    // On Amazon devices the ID is read from secure settings. getInt throws when the limit setting
    // is missing; the ID read just before is then kept and limitTracking stays true.
    return if (isAmazonDevice) {
        var advertisingId = ""
        var limitTracking = true
        try {
            advertisingId = Settings.Secure.getString(contentResolver, "advertising_id")
            limitTracking = Settings.Secure.getInt(contentResolver, "limit_ad_tracking")
                .toBoolean()
        } catch (e: Settings.SettingNotFoundException) {
            Logger.error(e, "Failed to get advertising ID info from Amazon device.")
        }
        AdTrackingInfo("afai", advertisingId, limitTracking)
    } else {
        // These defaults stand if the lookup fails. The platform stays empty, the ID empty and
        // tracking limited, and no exception reaches the caller.
        var platform = ""
        var advertisingId = ""
        var limitTracking = true
        try {
            // The ad ID lookup blocks, so it runs on the IO dispatcher.
            val adIdInfo = withContext(Dispatchers.IO) {
                AdIdProvider.getAdIdInfo(this@getAdTrackingInfo)
            }
            platform = "aaid"
            // A null ad ID is reported as an empty string.
            advertisingId = adIdInfo.adId.orEmpty()
            limitTracking = adIdInfo.limitAdTracking
        } catch (e: Exception) {
            Logger.error(e, "Failed to get advertising ID info from Google Play Services.")
        }
        AdTrackingInfo(platform, advertisingId, limitTracking)
    }
}

public val Context?.deviceFormFactor: String
    get() {
        return when {
            // Order decides the result: a device that is both TV and tablet is "tv", and desktop
            // checks apply only when no earlier flag matched.
            isTvDevice -> "tv"
            isTablet -> "tablet"
            isPhone -> "mobile"
            isChromeOsDevice || isWindowsDesktop || isLinuxDesktop -> "desktop"
            else -> "unknown"
        }
    }

@SuppressLint("HardwareIds")
public fun Context?.getAndroidId(): String = Settings.Secure.getString(
    this?.contentResolver,
    Settings.Secure.ANDROID_ID
)

public fun Context.getConnectionType(): String {
    val connectivityManager =
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val activeNetwork = connectivityManager.activeNetwork ?: return "UNKNOWN"
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
            ?: return "UNKNOWN"

        // WiFi outranks cellular, which outranks ethernet, when a network reports several
        // transports.
        return when {
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "WIRED"
            else -> "UNKNOWN"
        }
    } else {
        // Check for WiFi
        for (network in connectivityManager.allNetworks) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) {
                return "WIFI"
            }
        }

        // Check for Cellular
        for (network in connectivityManager.allNetworks) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
                return "CELLULAR"
            }
        }

        // Check for Ethernet
        for (network in connectivityManager.allNetworks) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            if (networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) {
                return "WIRED"
            }
        }
    }

    return "UNKNOWN"
}

/**
 * Retrieves a [Drawable] resource by name from the application's resources safely.
 * If the resource is not found or an exception occurs, it returns null and logs a warning.
 *
 * @param name The resource name (e.g., "ic_my_drawable").
 * @return The loaded [Drawable] or null if not found or on error.
 */
public fun Context.getDrawable(name: String): Drawable? = try {
    // A missing name reaches DrawableLoader as resource id 0. Only an exception thrown there makes
    // this return null.
    DrawableLoader.load(this, this.getDrawableResId(name))
} catch (e: Exception) {
    Logger.warn("Drawable '$name' not found.")
    null
}

public fun Context.getDrawableResId(name: String): Int {
    return try {
        // getIdentifier returns 0 for an unknown name rather than throwing, so the catch handles
        // only unexpected failures.
        resources.getIdentifier(name, "drawable", packageName)
    } catch (e: Exception) {
        Logger.warn("Drawable '$name' not found.")
        return 0
    }
}

public val Context?.deviceCategory: String
    get() = when {
        // Unlike deviceFormFactor, anything that is neither TV nor tablet is reported as "mobile",
        // never "unknown" or "desktop".
        this.isTvDevice -> "tv"
        this.isTablet -> "tablet"
        else -> "mobile"
    }

public fun Context.getDrawableSafe(name: String): Drawable? = try {
    // Resource names are snake case: "arrowLeft" is looked up as "arrow_left".
    val resourceName = name.replace(camelCaseRegex) { "_" + it.value.lowercase() }
    DrawableLoader.load(this, this.getDrawableResId(resourceName))
} catch (e: Exception) {
    Logger.warn("Drawable '$name' not found.")
    null
}

public val Context.inflater: LayoutInflater get() = LayoutInflater.from(this)

public val Context.deviceManufacturer: String
    get() = Build.MANUFACTURER.uppercase().ifBlank {
        when {
            isAmazonDevice -> "AMAZON"
            isTvDevice -> "GENERIC_TV"
            isTablet -> "GENERIC_TABLET"
            else -> "GENERIC_PHONE"
        }
    }

/**
 * Retrieves a color for the given color resource from the theme color map.
 *
 * The resource entry name of `colorRes` is used as the key into the theme's color map.
 * If the color is defined there, that value is returned; otherwise it falls back to
 * the default color resource via [ContextCompat.getColor].
 *
 * @param colorRes The color resource id.
 * @return An integer representing the resolved color. This is either sourced from the
 *         theme's color map or from the default Android color resource.
 */
@ColorInt
public fun Context.getThemeColor(@ColorRes colorRes: Int): Int {
    // getResourceEntryName throws Resources.NotFoundException for an id with no entry. The entry
    // name, not the numeric id, is the key into the theme color map.
    val resourceName = resources.getResourceEntryName(colorRes)
    val themeColorName = GlobalBindingContext.current.colorMap[resourceName]
    // A theme map entry overrides the resource value; the resource color is used only when the map
    // has no entry for that name.
    return themeColorName ?: ContextCompat.getColor(this, colorRes)
}

@ColorInt
public fun Context.getColorWithOpacity(@ColorRes colorRes: Int, opacity: Float): Int {
    val baseColor = getThemeColor(colorRes)
    // Opacity scales the color's existing alpha rather than replacing it. A base alpha of 200 with
    // opacity 0.5 gives 100. An opacity that pushes alpha outside 0..255 makes setAlphaComponent
    // throw.
    val alpha = (Color.alpha(baseColor) * opacity).roundToInt()
    return ColorUtils.setAlphaComponent(baseColor, alpha)
}

@ColorInt
public fun View.getViewThemeColor(@ColorRes colorRes: Int): Int {
    return context.getThemeColor(colorRes)
}

@ColorInt
public fun View.getViewColorWithOpacity(@ColorRes colorRes: Int, opacity: Float): Int {
    @Suppress("ktlint:standard:max-line-length")
    return context.getColorWithOpacity(colorRes, opacity)
}

@ColorInt
public fun AndroidViewModel.getApplicationThemeColor(@ColorRes colorRes: Int): Int {
    return getApplication<Application>().getThemeColor(colorRes)
}

@ColorInt
public fun AndroidViewModel.getApplicationColorWithOpacity(@ColorRes colorRes: Int, opacity: Float): Int {
    @Suppress("ktlint:standard:max-line-length")
    return getApplication<Application>().getColorWithOpacity(colorRes, opacity)
}

public val Context.osName: String
    get() = when {
        this.isAmazonDevice -> "Fire OS"
        this.isAndroidTv -> "Android TV"
        else -> "Android"
    }

public val Context?.osVersion: String
    get() = if (this.isAmazonDevice) app.device.getFireOsVersion() ?: "${Build.VERSION.RELEASE}+android" else Build.VERSION.RELEASE

/**
 * Provides the appropriate SDK IAP platform string based on the device type.
 * If the device is an Amazon device, it returns the Amazon platform,
 * otherwise, it returns the Google platform.
 *
 * @return A string representing the IAP platform for the device.
 */
public val Context?.sdkIapPlatform: String
    get() = if (this.isAmazonDevice) "IAP_AMAZON" else "IAP_GOOGLE"
