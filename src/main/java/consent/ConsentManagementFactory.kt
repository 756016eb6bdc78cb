package consent

import app.plugins.PluginLoader
import app.user3.ConfigRepository
import javax.inject.Inject
import javax.inject.Singleton
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin

/**
 * Builds the plugin of the first enabled consent management feature once, and passes each consent
 * state it publishes to the analytics plugins. Call on the main thread.
 */
@Singleton
class ConsentManagementFactory @Inject constructor(
    private val pluginLoader: PluginLoader,
    private val configRepository: ConfigRepository,
    private val analytics: OneAnalytics,
) {
    private var plugin: ConsentManagementPlugin? = null

    fun create(): ConsentManagementPlugin? = plugin
        ?: configRepository.getS3Config().features.consentManagement.firstOrNull { it.enabled }
            ?.let { pluginLoader.createConsentManagementPlugin(it) }
            ?.also {
                plugin = it
                it.consentState.observeForever { state -> analytics.applyConsent(state) }
            }

    fun createPlugin(): ConsentManagementPlugin? = create()
}
