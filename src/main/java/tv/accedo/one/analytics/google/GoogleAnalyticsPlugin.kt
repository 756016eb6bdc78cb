/*
 * Sends app events to Google Analytics through one tracker, after filtering their properties and
 * applying the user's consent. track() narrows the incoming properties to the keys configured for
 * that event via convertProperties() and updates tracker-wide fields such as screen name and user
 * ID. getEvent() then turns the result into a screen-view or event hit, where "dimensionN" keys
 * become custom dimensions. Setting consentState switches the shared GoogleAnalytics instance in
 * or out of opt-out whenever consent changes. Runtime settings come from the config's properties
 * and fall back to defaults when those are absent or malformed.
 */
package tv.accedo.one.analytics.google

import android.app.Application
import android.content.pm.PackageInfo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.HitBuilders
import com.google.android.gms.common.GoogleApiAvailability
import app.consent.ConsentMapper
import app.logging.Logger
import app.page.parser.PageResponseParser
import tv.accedo.one.app.R
import tracking.AdLimitChecker
import tv.accedo.one.core.consentmanagement.models.CCPA
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.config.AnalyticsConfig
import tv.accedo.one.core.plugins.interfaces.AnalyticsPlugin
import tv.accedo.one.core.plugins.interfaces.ConsentAwarePlugin
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin
import app.util.getDeviceUuid
import app.util.logConsentOptOut

class GoogleAnalyticsPlugin(
    val application: Application,
    val analyticsConfig: AnalyticsConfig
) : AnalyticsPlugin, ConsentAwarePlugin {

    companion object {
        const val DIMENSION = "dimension"
        @JvmField
        val FACTORY = object : AnalyticsPlugin.AnalyticsPluginFactory {
            override fun create(application: Application, analyticsConfig: AnalyticsConfig): AnalyticsPlugin =
                GoogleAnalyticsPlugin(application, analyticsConfig)
        }
    }

    override var consentState: ConsentManagementPlugin.ConsentState? = null
        set(value) {
            field = value
            googleAnalytics.applyConsentState(value)
        }

    /**
     * A null properties element throws at !! and, like any parse error, is caught here. The plugin
     * then runs with an empty tracking ID and the default app name template.
     */
    private val props: GoogleAnalyticsProperties = try {
        PageResponseParser.DEFAULT_JSON.decodeFromJsonElement(
            GoogleAnalyticsProperties.serializer(),
            analyticsConfig.properties!!
        )
    } catch (e: Exception) {
        Logger.warn("Could not parse Google Analytics runtime properties.")
        GoogleAnalyticsProperties()
    }

    /**
     * Created on first use, which can be the init block or the first consentState assignment.
     */
    private val googleAnalytics by lazy {
        GoogleAnalytics.getInstance(application)
    }

    /**
     * Built on the first track() call. The app name template is evaluated with the app_v_name
     * string as fallback, and the client ID is the device UUID.
     */
    private val gTracker by lazy {
        googleAnalytics.newTracker(props.trackingID).apply {
            val packageInfo: PackageInfo = application.packageManager.getPackageInfo(application.packageName, 0)
            setAppName(GlobalBindingContext.evaluate(props.appName, application.getString(R.string.app_v_name)))
            setAppVersion(packageInfo.versionName)
            setClientId(application.getDeviceUuid())
        }
    }

    init {
        try {
            val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(application)
            // Only for these two availability results are hits batched locally and sent every 120
            // seconds.
            if (status == 1 || status == 9) {
                Logger.info("Play Services is not available, setting local dispatch period to 2 minutes.")
                googleAnalytics.setLocalDispatchPeriod(120)
                // The observer is added only for status 1 or 9, and then calls dispatchLocalHits() on every return
                // to the foreground.
                ProcessLifecycleOwner.get().lifecycle.addObserver(object : LifecycleEventObserver {
                    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                        if (event == Lifecycle.Event.ON_RESUME) {
                            googleAnalytics.dispatchLocalHits()
                        }
                    }
                })
            }
        } catch (e: Exception) {
            // A failure in the availability check is only logged, so it does not abort
            // construction of the plugin.
            Logger.error(e)
        }
    }

    private fun GoogleAnalytics.applyConsentState(consentState: ConsentManagementPlugin.ConsentState?) {
        // For GDPR, the user is opted out when the "google_analytics" entry lacks consent or has
        // any purpose set to false. Without such an entry the state's optOut flag decides. For
        // CCPA only an opt-out option of YES opts out. Any other type, or a null state, means no
        // opt-out.
        val isOptOut: Boolean = consentState?.let {
            when (it.type) {
                ConsentManagementPlugin.ConsentType.GDPR ->
                    ConsentMapper.findConsent(
                        it.gdpr,
                        "google_analytics"
                    )?.let { purposeOption -> !purposeOption.hasConsent() || purposeOption.purposeConsents().containsValue(false) }
                        ?: (it.optOut == true)
                ConsentManagementPlugin.ConsentType.CCPA ->
                    CCPA.parse(it.ccpa).optOutOption() == CCPA.Option.YES
                else -> false
            }
        } ?: false
        // The flag is read back from appOptOut for logging, so the log shows the value the library
        // holds after the call.
        setAppOptOut(isOptOut).also {
            this@GoogleAnalyticsPlugin.logConsentOptOut(appOptOut)
        }
    }

    // Keys starting with "dimension" become custom dimensions, all others are set as "&"-prefixed hit parameters.
    private fun applyProperties(
        properties: Map<String, String>,
        customDimensionAction: (Int, String) -> Unit,
        customValueAction: (String, String) -> Unit
    ) {
        properties.forEach {
            when {
                it.key.startsWith(DIMENSION) -> {
                    // For example, "dimension3" yields 3 and sets custom dimension 3. A key like
                    // "dimensionX" gives null and is silently dropped.
                    val dimensionId: Int? = it.key.replace(DIMENSION, "").toIntOrNull()
                    dimensionId?.apply {
                        customDimensionAction(this, it.value)
                    }
                }
                else -> customValueAction("&${it.key}", it.value)
            }
        }
    }

    override fun track(event: String, properties: Map<String, String>, propertiesOverrides: Map<String, String>, eventNameOverrides: Map<String, String>) {
        // The override only renames the sent hit. Property filtering and the login/logout checks
        // below still use the original event name.
        val finalEvent = eventNameOverrides.getOrElse(event) { event }
        val snowEvent: Map<String, String> = convertProperties(
            event,
            properties,
            propertiesOverrides
        )
        // Empty titles are skipped, so the tracker keeps its previous screen name for this and
        // later hits.
        snowEvent["screenTitle"]?.apply {
            if (isNotEmpty())
                gTracker.setScreenName(this)
        }
        when (event) {
            "action.login" -> {
                // The user ID must be among the allowed keys to survive filtering; otherwise &uid
                // is set to an empty string. Logout resets it to the device UUID.
                gTracker.set("&uid", snowEvent["userId"] ?: "")
            }
            "action.logout" -> {
                gTracker.set("&uid", application.getDeviceUuid())
            }
        }
        gTracker.send(getEvent(finalEvent, snowEvent))
    }

    // Keeps only the properties configured for the event, plus the default ones.
    fun convertProperties(event: String, properties: Map<String, String>, overrides: Map<String, String>): Map<String, String> {
        // For example, with events["action.play"] = ["title"], properties {title: A, x: B} and
        // overrides {title: C}, the result is {title: C} plus any default properties that were
        // present.
        val allowedKeys = (analyticsConfig.events[event] ?: emptyList()) + AdLimitChecker.defaultProperties()
        val converted = LinkedHashMap<String, String>()
        for ((key, value) in properties) {
            if (allowedKeys.contains(key)) {
                converted[key] = value
            }
        }
        // Overrides are applied second, so they replace a property with the same key, again only
        // for allowed keys.
        for ((key, value) in overrides) {
            if (allowedKeys.contains(key)) {
                converted[key] = value
            }
        }
        return converted
    }

    /**
     * "screen.view" becomes a screen-view hit without category or action. Every other name becomes
     * an event hit.
     */
    fun getEvent(event: String, convertedProperties: Map<String, String>): Map<String, String> {
        return when (event) {
            "screen.view" ->
                HitBuilders.ScreenViewBuilder().run {
                    applyProperties(
                        convertedProperties,
                        { dimensionId, value -> setCustomDimension(dimensionId, value) },
                        { key, value -> set(key, value) }
                    )
                    build()
                }
            else ->
                HitBuilders.EventBuilder().run {
                    // "action.login" gives category "action" and action "login". "a.b.c" gives "a"
                    // and "c", dropping the middle part, and a name without a dot uses the whole
                    // name for both.
                    event.split(".").apply {
                        setCategory(firstOrNull() ?: "")
                        setAction(lastOrNull() ?: "")
                    }
                    applyProperties(
                        convertedProperties,
                        { dimensionId, value -> setCustomDimension(dimensionId, value) },
                        { key, value -> set(key, value) }
                    )
                    build()
                }
        }
    }
}
