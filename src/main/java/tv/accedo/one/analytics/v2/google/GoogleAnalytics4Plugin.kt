/*
 * Sends analytics events and user data to Firebase Analytics, and turns collection on or off from
 * the consent state that a consent manager passes in. Collection is enabled when the instance is
 * built. After that, the consentState setter and each login or logout run applyConsentState, which
 * may disable it. User properties come from two places. Expressions in the integration config are
 * evaluated in a background coroutine at construction and on each login or logout. The map passed
 * to trackUser is written directly.
 */
package tv.accedo.one.analytics.v2.google

import android.app.Application
import android.os.Bundle
import tv.accedo.one.core.plugins.interfaces.AnalyticsV2Plugin
import app.consent.model.ConsentData
import app.consent.ConsentMapper
import app.bundle.putBundleValue
import app.logging.Logger
import app.util.ignore
import app.util.logIf
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import tv.accedo.one.core.consentmanagement.models.CCPA
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.config.EventDefinition
import tv.accedo.one.core.model.config.Integration
import tv.accedo.one.core.plugins.interfaces.ConsentAwarePlugin
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin.ConsentState
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin.ConsentType

open class GoogleAnalytics4Plugin(
    application: Application,
    private val integration: Integration,
) : AnalyticsV2Plugin, ConsentAwarePlugin {

    companion object {

        @JvmField
        val FACTORY = object : AnalyticsV2Plugin.AnalyticsV2PluginFactory {
            // Only the application and the integration are passed on to the plugin.
            override fun create(
                application: Application,
                integration: Integration,
                analyticsMapping: Map<String, List<EventDefinition>>,
            ): AnalyticsV2Plugin {
                return GoogleAnalytics4Plugin(application, integration)
            }
        }
    }

    override val key: String
        get() = "com.google.analytics4"

    /**
     * The initial null is stored without running the setter. Each later assignment applies consent
     * at once, and by then firebase has been initialised.
     */
    override var consentState: ConsentState? = null
        set(value) {
            field = value
            applyConsentState(firebase, value)
        }

    /**
     * Collection starts enabled, before any consent state has arrived.
     */
    private val firebase: FirebaseAnalytics = FirebaseAnalytics.getInstance(application).apply {
        setAnalyticsCollectionEnabled(true)
    }

    private val userProperties = arrayListOf<Pair<String, String>>()

    init {
        refreshUserProperties()
    }

    /**
     * Returns without touching collection when the state is null or its type is neither CCPA nor
     * GDPR. Otherwise collection is enabled only when the chosen branch yields true.
     */
    private fun applyConsentState(firebase: FirebaseAnalytics, consentState: ConsentState?) {
        val allAllowed = when (consentState?.type) {
            ConsentType.CCPA -> {
                val ccpa = CCPA.parse(consentState.ccpa)
                // Collection stays on only when the sale opt-out is not YES. An optOutSale of YES
                // gives adTrackingEnabled true, and so allAllowed false.
                val adTrackingEnabled = ccpa.optOutSale == CCPA.Option.YES
                !adTrackingEnabled
            }
            ConsentType.GDPR -> {
                val gdpr = consentState.gdpr
                val vid = "firebase_analytics"
                val vendorAllowedToEnableAnalytics = ConsentMapper.findVendor(gdpr, vid)
                // A matching vendor entry decides through its own allowed flag. Without one,
                // anything but an explicit optOut of true counts as allowed.
                val allowedAll =
                    if (vendorAllowedToEnableAnalytics != null) vendorAllowedToEnableAnalytics.allowed else
                        (consentState.optOut != true)
                val requiredPurposes = listOf(3, 4)
                val purposes = ConsentMapper.allowedPurposes(gdpr)
                // Purposes 3 and 4 are needed for personalized ads and are excluded from the
                // consent check below. For example, vendor purposes {1, 3, 4, 7} with allowed
                // purposes {1, 7} give personalizedAds false but consentGiven true, since only 1
                // and 7 must be allowed.
                val personalizedAds = (purposes.containsAll(requiredPurposes))
                // the vendor's purposes (or the default ones) other than the personalized ads purposes
                val consentGiven = purposes.containsAll(
                    (vendorAllowedToEnableAnalytics?.purposes?.keys?.toList() ?: ConsentData.defaultPurposes())
                        .toMutableList().apply {
                            removeAll(requiredPurposes)
                        }.toList())
                // Written on every GDPR pass, even when collection ends up disabled.
                firebase.setUserProperty(
                    "allow_personalized_ads", personalizedAds.toString()
                )
                allowedAll && consentGiven
            }
            else -> return
        }
        firebase.setAnalyticsCollectionEnabled(allAllowed)
        logIf(allAllowed)
    }

    private fun refreshUserProperties() {

        apply {
            // Runs asynchronously, so the properties are set some time after the caller returns,
            // from whatever the binding context holds at that moment. Entries without an
            // expression are skipped.
            GlobalScope.launch {
                this@GoogleAnalytics4Plugin.integration.userProperties?.let { map ->
                    map.entries.forEach {
                        val key = it.key
                        val value = it.value.expression ?: return@forEach
                        val element = GlobalBindingContext.evaluate(value)
                        this@GoogleAnalytics4Plugin.firebase.setUserProperty(key, element)
                    }
                }
            }.ignore()
        }
    }

    /**
     * Each map entry goes into the event's Bundle through putBundleValue, under the same key.
     */
    override fun track(eventName: String, dataMap: Map<String, Any>) {
        Logger.debug("Track event received: $eventName")

        val parameters = Bundle()
        dataMap.forEach {
            parameters.putBundleValue(it.key, it.value)
        }

        firebase.logEvent(eventName, parameters)
    }

    override fun trackUser(eventName: String, userProperties: Map<String, Any>) {
        Logger.debug("TrackUser event received: $eventName")

        // Only login and logout are acted on. Any other name is logged and its properties are
        // dropped.
        if (eventName == "action.logout" || eventName == "action.login") {
            // This relaunches the background property pass, so its writes and the direct writes
            // below have no fixed order between them.
            refreshUserProperties()
            val userId = GlobalBindingContext.evaluate(integration.userIdExpression ?: "")

            firebase.setUserId(userId)
            // Consent is applied again after the user changes, using the last stored state.
            applyConsentState(firebase, consentState)

            userProperties.forEach { (key, value) ->
                firebase.setUserProperty(key, value.toString())
            }
        }
    }
}
