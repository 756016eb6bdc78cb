/*
 * Builds plugin objects chosen by the app's remote feature config, turning each configured key
 * into a factory found by reflection. Every public create method resolves a factory with
 * factoryFor and calls it; a missing resource, class, FACTORY field or wrong factory type makes it
 * return null. createVideoPlayerSession does the most work: it picks a player, controls and ad
 * plugins from the config, wraps them in one VideoPlayerSession, and then hands that session to
 * the controls and to each ads plugin. The ads plugins also get consent state and their extension
 * plugins before setPlayer is called on them.
 */
package app.plugins

import app.logging.Logger
import javax.inject.Provider
import android.app.Application
import android.content.Context
import app.user2.SettingsStore
import app.user3.ConfigRepository
import app.user3.ContentRepository
import app.user3.PlaybackRepository
import kotlinx.serialization.json.JsonNull
import tv.accedo.one.core.plugins.interfaces.AnalyticsV2Plugin
import tv.accedo.one.core.plugins.interfaces.AnalyticsV2Plugin.AnalyticsV2PluginFactory
import tv.accedo.one.core.plugins.interfaces.PlayerControls
import tv.accedo.one.core.plugins.interfaces.PlayerControls.VideoPlayerControlsFactory
import tv.accedo.one.core.plugins.interfaces.PushNotificationPlugin
import tv.accedo.one.core.plugins.interfaces.PushNotificationPlugin.PushNotificationPluginFactory
import tv.accedo.one.core.plugins.interfaces.VoiceCommandPlugin
import tv.accedo.one.core.plugins.interfaces.VoiceCommandPlugin.VoiceCommandPluginFactory
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.model.config.AnalyticsConfig
import tv.accedo.one.core.model.config.EventDefinition
import tv.accedo.one.core.model.config.GenericFeatureConfig
import tv.accedo.one.core.model.config.Integration
import tv.accedo.one.core.model.config.OfflineConfig
import tv.accedo.one.core.plugins.interfaces.AnalyticsPlugin
import tv.accedo.one.core.plugins.interfaces.AnalyticsPlugin.AnalyticsPluginFactory
import tv.accedo.one.core.plugins.interfaces.AppLicensePlugin
import tv.accedo.one.core.plugins.interfaces.AppLicensePlugin.AppLicensePluginFactory
import tv.accedo.one.core.plugins.interfaces.ConsentAwarePlugin
import tv.accedo.one.player.brightcove.OneBrightcoveImaLoader
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin.ConsentManagementPluginFactory
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin.ConsentState
import tv.accedo.one.core.plugins.interfaces.DownloadManager
import tv.accedo.one.core.plugins.interfaces.DownloadManager.DownloadManagerFactory
import tv.accedo.one.core.plugins.interfaces.ExtensionPlugin.ExtensionPluginFactory
import tv.accedo.one.core.plugins.interfaces.IapPlugin
import tv.accedo.one.core.plugins.interfaces.IapPlugin.IapPluginFactory
import tv.accedo.one.core.plugins.interfaces.VideoAds
import tv.accedo.one.core.plugins.interfaces.VideoAds.VideoAdsFactory
import tv.accedo.one.core.plugins.interfaces.VideoPlayer
import tv.accedo.one.core.plugins.interfaces.VideoPlayer.VideoPlayerFactory

/**
 * Creates the configured plugins (players, controls, video ads, analytics, app license, consent management,
 * downloads, IAP, push notifications and voice commands) from their factories.
 */
open class PluginLoader(
    open val application: Application,
    open val configRepository: ConfigRepository,
    open val contentRepository: ContentRepository,
    open val playbackRepository: PlaybackRepository,
    open val preferencesDataStore: SettingsStore,
    open val analyticsProvider: Provider<OneAnalytics>,
    open val networkTimeProvider: Provider<Long?>,
) {
    /**
     * Creates a player with its controls and video ads from the enabled player plugins.
     */
    open fun createVideoPlayerSession(
        context: Context,
        consentState: ConsentState?,
    ): VideoPlayerSession? {
        // Features are read once here; the later getS3Config calls fetch the whole config again
        // only to pass it to setPlayer.
        val features = configRepository.getS3Config().features

        // picks the first enabled player for which a plugin resource exists
        val playerConfig =
            features.videoPlayer
                .filter { it.enabled }
                .firstOrNull { application.resourceIdFor("player", mapPlayerKey(it.key)) != 0 }
                ?: return null
        // Unlike the player, the controls config is taken without a resource check, so a failed
        // controls factory leaves controls null while the session is still built.
        val controlsConfig = features.videoPlayerControlsView.firstOrNull { it.enabled }
        val videoAdsConfigs = features.videoAds.filter { it.enabled }
        val videoAdsExtensionConfigs = features.videoAdsExtensions.filter { it.enabled }
        // These extension names apply only to the player's built-in ads; configured ads use the
        // names in their own config.
        val videoAdsExtensions = playerConfig.adsExtensions

        val playerKey = mapPlayerKey(playerConfig.key)
        val controlKey = mapControlsKey(controlsConfig?.key)
        Logger.info("Player configs to init: player = $playerKey (${playerConfig.key}), control = $controlKey (${controlsConfig?.key})")

        val controls: PlayerControls? =
            controlsConfig?.let {
                // The lookup uses the mapped key, so config key "exo" or "vdk" loads the "native"
                // controls plugin.
                factoryFor<VideoPlayerControlsFactory>("player_controls", controlKey)
                    ?.createControls(context)
            }

        val player: VideoPlayer =
            if (playerKey == controlKey && controls is VideoPlayer) {
                controls
            } else {
                // If the player factory fails, no session is returned, even when controls were
                // already created.
                factoryFor<VideoPlayerFactory>("player", playerKey)?.createPlayer(context)
                ?: return null
            }

        // Ads configs whose factory lookup or create returns null are dropped. The map keeps each
        // plugin paired with its config so that its extensions can be set up below.
        val videoAdsWithConfig =
            videoAdsConfigs
                .mapNotNull { config ->
                    factoryFor<VideoAdsFactory>("player_ads", config.key)
                        ?.create(context, config.properties.toString())
                        ?.run { config to this }
                }.toMap()
        // The session lists built-in ads first, then the configured ones, in config order.
        val videoAds = videoAdsWithConfig.values.toList()

        val builtInVideoAds = player.builtInVideoAds.orEmpty()

        // The session is built before any setPlayer call, so the controls and every ads plugin
        // receive the same session with the complete ads list.
        val session = VideoPlayerSession(player, controls, builtInVideoAds + videoAds)

        // Null properties become JsonNull, so a plugin always receives a JSON element.
        player.setPlayerConfiguration(playerConfig.properties ?: JsonNull)
        if (controls != null) {
            // The !! cannot fail here, because controls is only non-null when controlsConfig was
            // non-null.
            controls.setControlsProperties(controlsConfig!!.properties ?: JsonNull)
            val s3Config = configRepository.getS3Config()
            controls.setPlayer(session, s3Config, analyticsProvider.get())
        }

        videoAdsWithConfig.forEach { (config, ads) ->
            (ads as? ConsentAwarePlugin)?.consentState = consentState
            ads.initVideoAdsExtensions(
                context,
                config.extensions,
                videoAdsExtensionConfigs,
                player,
                controls,
                consentState
            )
            ads.setPlayer(session, configRepository.getS3Config())
        }

        // Built-in ads come from the player itself, so they take their extension names from the
        // player config.
        builtInVideoAds.forEach { ads ->
            (ads as? ConsentAwarePlugin)?.consentState = consentState
            ads.initVideoAdsExtensions(
                context,
                videoAdsExtensions,
                videoAdsExtensionConfigs,
                player,
                controls,
                consentState
            )
            ads.setPlayer(session, configRepository.getS3Config())
        }

        return session
    }

    open fun createVoiceCommandPlugin(voiceCommandConfig: GenericFeatureConfig): VoiceCommandPlugin? {
        return factoryFor<VoiceCommandPluginFactory>(
            "voicecommand",
            voiceCommandConfig.key
        )?.create(application, voiceCommandConfig)
    }

    /**
     * Returns null when the factory reports that it is not applicable to this application, without
     * creating a plugin.
     */
    open fun createAppLicensePlugin(appLicenseConfig: GenericFeatureConfig): AppLicensePlugin? {
        return factoryFor<AppLicensePluginFactory>(
            "applicense",
            appLicenseConfig.key
        )?.takeIf { it.isApplicable(application) }?.create(application)
    }

    open fun createPushNotificationPlugin(pushNotificationConfig: GenericFeatureConfig): PushNotificationPlugin? {
        return factoryFor<PushNotificationPluginFactory>(
            "pushnotification",
            pushNotificationConfig.key
        )?.create(application, pushNotificationConfig)
    }

    open fun createIapPlugin(iapConfig: GenericFeatureConfig): IapPlugin? {
        return factoryFor<IapPluginFactory>(
            "iap",
            iapConfig.key
        )?.create(application)
    }

    /**
     * Unlike the other plugins, the consent plugin also receives the config repository.
     */
    open fun createConsentManagementPlugin(consentManagementConfig: GenericFeatureConfig): ConsentManagementPlugin? {
        return factoryFor<ConsentManagementPluginFactory>(
            "consentmanagement",
            consentManagementConfig.key
        )?.create(application, configRepository, consentManagementConfig)
    }

    open fun createAnalyticsV2Plugin(
        integrationKey: String,
        integration: Integration,
        analyticsConfig: Map<String, List<EventDefinition>>,
    ): AnalyticsV2Plugin? {
        // The factory is looked up by the integration key passed in, not by a field of the
        // integration.
        return factoryFor<AnalyticsV2PluginFactory>(
            "analytics-v2",
            integrationKey
        )?.create(application, integration, analyticsConfig)
    }

    open fun createAnalyticsPlugin(analyticsConfig: AnalyticsConfig): AnalyticsPlugin? {
        return factoryFor<AnalyticsPluginFactory>(
            "analytics",
            analyticsConfig.key
        )?.create(application, analyticsConfig)
    }

    open fun createDownloadManager(offlineConfig: OfflineConfig): DownloadManager? {
        // The network time provider is passed as a provider, not as a resolved value, so the
        // download manager reads the time whenever it calls get().
        return factoryFor<DownloadManagerFactory>(
            "download_manager",
            offlineConfig.key
        )?.create(
            application,
            offlineConfig,
            contentRepository,
            playbackRepository,
            preferencesDataStore,
            networkTimeProvider
        )
    }

    /**
     * Reads the plugin class name from the string resource for the namespace and key and returns
     * the class's static FACTORY field, or null if any step fails.
     */
    private inline fun <reified T : Any> factoryFor(
        namespace: String,
        key: String,
    ): T? {
        try {
            // Every failure in these steps throws and lands in the catch below, including a
            // missing resource, an unknown class, a missing FACTORY field, or a non-static field
            // read with get(null).
            val resourceId = application.resourceIdFor(namespace, key)
            val className = application.getString(resourceId)
            Logger.info("Plugin initialization: $className")
            val classForName = Class.forName(className)
            // Because the function is inline with a reified T, the as? check is against the real
            // factory type. A mismatch raises ClassCastException, which is caught and logged like
            // any other failure.
            return (classForName.getDeclaredField("FACTORY").get(null) as? T) ?: throw ClassCastException(
                "Cannot cast $className to ${T::class.java.simpleName}."
            )
        } catch (ex: Exception) {
            // The log names the plugin as namespace_key, for example "player_exo".
            Logger.error("Failed initialize plugin '${namespace}_${key}', because: '${ex.message}'")
            return null
        }
    }

    /**
     * Groups the objects of one playback: the player, optional controls, and all ads plugins,
     * built-in first.
     */
    data class VideoPlayerSession(
        val videoPlayer: VideoPlayer,
        val videoPlayerControls: PlayerControls?,
        val videoAds: List<VideoAds>,
    )

    /**
     * Player keys "vdk" and "native" use the "exo" player plugin; controls keys "vdk" and "exo"
     * use the "native" controls plugin. A missing key becomes an empty string.
     */
    private fun mapPlayerKey(key: String?): String = if (key == "vdk" || key == "native") "exo" else key ?: ""

    /**
     * For example, a player config "vdk" maps to "exo" while a controls config "vdk" maps to
     * "native". A null controls key gives "", whose lookup fails in factoryFor and yields no
     * controls.
     */
    private fun mapControlsKey(key: String?): String = if (key == "vdk" || key == "exo") "native" else key ?: ""

    private fun VideoAds.initVideoAdsExtensions(
        context: Context,
        videoAdsExtensions: List<String>,
        videoAdsExtensionConfigs: List<GenericFeatureConfig>,
        videoPlayer: VideoPlayer,
        videoPlayerControls: PlayerControls?,
        consentState: ConsentState?,
    ) {
        // Creates only extensions that are named in the list and also have an enabled config. They
        // are created in config order, so a name listed twice or a name without a config adds
        // nothing extra. Extensions whose factory or create returns null are skipped.
        videoAdsExtensionConfigs
            .filter { config -> videoAdsExtensions.any { it == config.key } }
            .forEach { config ->
                factoryFor<ExtensionPluginFactory>(
                    "player_ads_extension",
                    config.key,
                )?.create(
                    context,
                    config.properties.toString(),
                )?.let { extension ->
                    // The extension gets the session's consent and is held by the ads, which get
                    // the player and its controls through the session that setPlayer hands them.
                    (extension as? ConsentAwarePlugin)?.consentState = consentState
                    (this as? OneBrightcoveImaLoader)?.addExtension(extension)
                }
            }
    }
}
