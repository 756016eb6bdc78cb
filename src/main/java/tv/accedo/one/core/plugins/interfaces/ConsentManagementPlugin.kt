package tv.accedo.one.core.plugins.interfaces

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import app.user3.ConfigRepository
import tv.accedo.one.core.model.config.GenericFeatureConfig

/**
 * Collects and stores the user's privacy consent and publishes it as a ConsentState.
 */
interface ConsentManagementPlugin {
    val consentState: LiveData<ConsentState>

    suspend fun displayConsentScreen(activity: FragmentActivity)

    fun hasUserConsented(): Boolean

    /**
     * Reports the outcome through listener: the action and, where known, whether the user opted
     * out.
     */
    suspend fun requestUserToConsent(
        activity: FragmentActivity,
        listener: (Action, Boolean?) -> Unit,
    )

    enum class Action {
        CONFIRM,
        ERROR,
        CANCEL,
    }

    enum class ConsentType {
        GENERIC,
        CCPA,
        GDPR,
        LGPD,
    }

    /**
     * gdpr is the TCF consent string and ccpa the US-privacy string, each null when not stored;
     * optOut is the user's choice for type, null while not made.
     */
    data class ConsentState(
        val type: ConsentType,
        val gdpr: String? = null,
        val ccpa: String? = null,
        val optOut: Boolean? = null,
        val extras: Map<String, String> = emptyMap(),
    )

    interface ConsentManagementPluginFactory {
        fun create(
            application: Application,
            configRepository: ConfigRepository,
            consentManagementConfig: GenericFeatureConfig,
        ): ConsentManagementPlugin
    }
}
