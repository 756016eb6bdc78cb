/*
 * Keeps a per-type consent opt-out flag in SettingsStore and publishes it through a LiveData
 * consent state, together with the stored TCF and US privacy strings. Writes go through
 * setConsentOptOut. The plugin listens to both SettingsStore preference files, so a change under a
 * known consent key reaches onSharedPreferenceChanged. For CCPA, that method copies the flag into
 * the default preferences as an encoded US privacy string and gad_rdp, then refreshes the state. A
 * stored flag counts only when SettingsStore reports it as set by the user. requestUserToConsent
 * and hasUserConsented both depend on whether the loaded config shows terms and conditions at
 * appStart.
 */
package tv.accedo.one.consentmanagement.one

import android.app.Application
import android.content.SharedPreferences
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import tv.accedo.one.core.databinding.GlobalBindingContext
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.consent.ConsentMapper
import app.consent.TcfConsentReader
import app.logging.Logger
import app.user2.SettingsStore
import app.user3.ConfigRepository
import preferences.getDefaultPreferences
import tv.accedo.one.core.consentmanagement.models.CCPA
import tv.accedo.one.core.model.config.GenericFeatureConfig
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin

/**
 * Construction registers the instance as a preference listener (see init), so each instance starts
 * publishing state as soon as it is created.
 */
class OneConsentManagementNativePlugin(
        val application: Application,
        val configRepository: ConfigRepository
) : ConsentManagementPlugin, SharedPreferences.OnSharedPreferenceChangeListener {

    // Helper class to read the stored consent strings
    private val consentStateHelper = TcfConsentReader(application)
    /**
     * Has no value until updateConsentState first runs, either from init when a CCPA choice is
     * already stored or from a later preference change.
     */
    private val mutableConsentState = MutableLiveData<ConsentManagementPlugin.ConsentState>()
    override val consentState: LiveData<ConsentManagementPlugin.ConsentState> = mutableConsentState

    private val preferencesDataStore = SettingsStore(application)
    /**
     * Lazy, so the default preferences are opened only when a CCPA change first has to be mirrored
     * there.
     */
    private val preference: SharedPreferences by lazy { application.getDefaultPreferences() }


    companion object {
        /**
         * The factory ignores the feature config; the plugin needs only the application and the
         * config repository.
         */
        @JvmField
        val FACTORY = object : ConsentManagementPlugin.ConsentManagementPluginFactory {
            override fun create(
                    application: Application,
                    configRepository: ConfigRepository,
                    consentManagementConfig: GenericFeatureConfig
            ): ConsentManagementPlugin {
                return OneConsentManagementNativePlugin(application, configRepository)
            }
        }

        /**
         * Keys stored per consent type; toPreferenceKey and toConsentType map between these and
         * ConsentType, and onSharedPreferenceChanged ignores any other key.
         */
        const val PREF_GENERIC = "generic"
        const val PREF_CCPA = "ccpa"
        const val PREF_GDPR = "gdpr"
        const val PREF_LGPD = "lgpd"
    }

    /**
     * True once the type's key is user-set, whether the stored value means opted in or opted out.
     */
    private fun hasUserConsented(consentType: ConsentManagementPlugin.ConsentType): Boolean {
        return preferencesDataStore.isSetByUser(toPreferenceKey(consentType))
    }

    /**
     * Asks whether the user opts out of the sale of personal data (CCPA) and stores the answer,
     * which the change listener publishes as the new consent state. Returns once the dialog closes;
     * a dismissal keeps the stored choice.
     */
    override suspend fun displayConsentScreen(activity: FragmentActivity) {
        // Preselects "Do not sell" only for a stored opt-out; with no stored choice, "Allow" is
        // preselected.
        val optedOut = getConsentOptOut(ConsentManagementPlugin.ConsentType.CCPA) == true
        // Resumes with true for "Do not sell", false for "Allow", or null when the dialog closes
        // without a selection; the isActive checks let only the first of these resume.
        val choice = suspendCancellableCoroutine<Boolean?> { continuation ->
            val dialog = AlertDialog.Builder(activity)
                .setTitle(GlobalBindingContext.translate("consent.ccpa.title", "Do not sell my personal information"))
                .setSingleChoiceItems(
                    arrayOf(
                        GlobalBindingContext.translate("consent.ccpa.optIn", "Allow"),
                        GlobalBindingContext.translate("consent.ccpa.optOut", "Do not sell"),
                    ),
                    if (optedOut) 1 else 0,
                ) { dialog, which ->
                    if (continuation.isActive) continuation.resume(which == 1)
                    // Dismissing here also fires the dismiss listener, which then does nothing
                    // because the continuation has already resumed.
                    dialog.dismiss()
                }
                .setOnDismissListener { if (continuation.isActive) continuation.resume(null) }
                .show()
            // If the calling coroutine is cancelled, the dialog is closed and its dismiss listener
            // finds the continuation inactive.
            continuation.invokeOnCancellation { dialog.dismiss() }
        }
        // Example: choosing "Do not sell" stores true under ccpa, which leads
        // onSharedPreferenceChanged to write gad_rdp 1.
        choice?.let { setConsentOptOut(ConsentManagementPlugin.ConsentType.CCPA, it) }
    }

    /**
     * Reads the config directly, unlike requestUserToConsent, which checks isLoaded first.
     */
    override fun hasUserConsented(): Boolean {
        // User consent in native consent management plugin has two configurations:
        //  - user has already consented in CCPA (confirm full or partial content access),
        //  - T&C dialog is not enabled on the app.
        return hasUserConsented(ConsentManagementPlugin.ConsentType.CCPA) ||
                !configRepository.getS3Config().general.legal.termsAndConditions.displayLocations.contains("appStart")
    }

    override suspend fun requestUserToConsent(
            activity: FragmentActivity,
            listener: (ConsentManagementPlugin.Action, Boolean?) -> Unit
    ) {
        // Without loaded config the display locations can't be read, so the listener gets ERROR
        // and nothing is stored.
        if (!configRepository.isLoaded()) {
            Logger.warn("Config holder is not initialized properly while requesting user to consent with using native consent management plugin.")
            listener(ConsentManagementPlugin.Action.ERROR, null)
            return
        }

        val isConsentDialogEnabledWithDefaultPlugin = configRepository.getS3Config().general.legal.termsAndConditions.displayLocations.contains(
                "appStart"
        )
        // With the T&C dialog at app start, reaching this point counts as acceptance: CONFIRM is
        // reported with opt-out false.
        if (isConsentDialogEnabledWithDefaultPlugin) {
            // Store the CCPA consent without opt-out
            setConsentOptOut(ConsentManagementPlugin.ConsentType.CCPA, false)
            listener(ConsentManagementPlugin.Action.CONFIRM, false)
        } else {
            // Native consent management plugin is active while the T&C dialog is not.
            // No user consent can be obtained or stored.
            Logger.info("Native consent management plugin is configured while the T&C dialog is not. Skipping user consent.")
            // A null opt-out tells the listener that no CCPA choice was recorded.
            listener(ConsentManagementPlugin.Action.CONFIRM, null)
        }
    }

    /**
     * Returns null rather than the false default when the key isn't user-set, so callers can tell
     * "no choice" from "opted in".
     */
    private fun getConsentOptOut(consentType: ConsentManagementPlugin.ConsentType): Boolean? {
        return if (preferencesDataStore.isSetByUser(toPreferenceKey(consentType))) preferencesDataStore.getBoolean(
                toPreferenceKey(consentType),
                false
        ) else null
    }

    /**
     * Store changes reach onSharedPreferenceChanged through the listeners registered in init,
     * which refreshes consentState.
     */
    private fun setConsentOptOut(consentType: ConsentManagementPlugin.ConsentType, consentOptOut: Boolean) {
        preferencesDataStore.setBoolean(toPreferenceKey(consentType), consentOptOut)
    }

    /**
     * Null for any key other than the four consent keys, including a null key.
     */
    private fun toConsentType(key: String?): ConsentManagementPlugin.ConsentType? {
        return when (key) {
            PREF_GENERIC -> ConsentManagementPlugin.ConsentType.GENERIC
            PREF_CCPA -> ConsentManagementPlugin.ConsentType.CCPA
            PREF_GDPR -> ConsentManagementPlugin.ConsentType.GDPR
            PREF_LGPD -> ConsentManagementPlugin.ConsentType.LGPD
            else -> null
        }
    }

    /**
     * Must stay the inverse of toConsentType so that a stored key maps back to the same type.
     */
    private fun toPreferenceKey(consentType: ConsentManagementPlugin.ConsentType): String {
        return when (consentType) {
            ConsentManagementPlugin.ConsentType.CCPA -> PREF_CCPA
            ConsentManagementPlugin.ConsentType.GDPR -> PREF_GDPR
            ConsentManagementPlugin.ConsentType.LGPD -> PREF_LGPD
            ConsentManagementPlugin.ConsentType.GENERIC -> PREF_GENERIC
        }
    }

    /**
     * Update the internal consent state LiveData.
     */
    private fun updateConsentState(consentType: ConsentManagementPlugin.ConsentType) {
        // Reads both strings anew on each call; optOut is null when the type has no user-set
        // value.
        mutableConsentState.value = ConsentManagementPlugin.ConsentState(
                consentType,
                consentStateHelper.tcString(),
                consentStateHelper.usPrivacyString(),
                optOut = getConsentOptOut(consentType)
        )
    }


    init {
        // Listens to both settingsPrefs and userSetPrefs, so a change under a consent key in
        // either one triggers a refresh.
        preferencesDataStore.settingsPrefs.registerOnSharedPreferenceChangeListener(this)
        preferencesDataStore.userSetPrefs.registerOnSharedPreferenceChangeListener(this)

        // Check initial value for CCPA
        val ccpaConsentType = ConsentManagementPlugin.ConsentType.CCPA
        // Publishes an initial state only when a CCPA choice already exists.
        if (getConsentOptOut(ccpaConsentType) != null) {
            updateConsentState(ccpaConsentType)
        }
    }

    /**
     * Runs for any key in either registered file; keys that aren't consent keys return early.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        val consentType: ConsentManagementPlugin.ConsentType =
                toConsentType(key) ?: return
        val optOut = getConsentOptOut(consentType)
        // Only CCPA is mirrored into the default preferences; other types only refresh the state.
        if (consentType == ConsentManagementPlugin.ConsentType.CCPA) {
            // Write to SharedPreferences for Google Mobile Ads SDK
            val ccpaConsentString =
                    if (optOut == true) CCPA.OPTED_OUT else CCPA.NOT_OPTED_OUT
            // Example: opt-out true writes the encoded OPTED_OUT string and gad_rdp 1, while false
            // or null writes NOT_OPTED_OUT and 0; apply() writes asynchronously.
            preference.edit()
                    .putString("IABUSPrivacy_String", ConsentMapper.encode(ccpaConsentString))
                    .putInt(
                            "gad_rdp",
                            if (optOut == true) 1 else 0
                    )
                    .apply()
        }
        // Runs for every known consent type, after any CCPA mirror has been queued.
        updateConsentState(consentType)
    }
}
