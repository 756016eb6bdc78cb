/*
 * Collects app, player and ad events and passes them to analytics plugins through a rendezvous
 * channel, which one consumer coroutine started in init drains in the order it receives them. Each
 * event goes to the v1 plugins that observe it, with property maps bound from its context, and to
 * every v2 mapper, which fans it out into its own event definitions. setupPlugins has to run
 * before events can reach any plugin, because track drops an event that no loaded plugin or
 * configured mapping names. setPlayer swaps the player, ad and completion listeners and starts the
 * heartbeat; the playback flags carry the previous player state from one callback to the next. A
 * counter raised by track and lowered by the consumer lets awaitForIdle wait until the queue
 * drains, and init also forwards uncaught crashes to the v1 plugins.
 */
package tv.accedo.one.core.analytics

import android.app.Activity
import android.content.SharedPreferences
import app.binding.BindingContexts
import app.plugins.PluginLoader
import app.device.FeatureFlags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import app.logging.Logger
import app.user3.ConfigRepository
import app.user2.SettingsStore
import tracking.EventProperties
import tracking.ResourceMapper
import tracking.evaluateFields
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.config.AnalyticsConfig
import tv.accedo.one.core.model.config.EventDefinition
import tv.accedo.one.core.model.config.Integration
import tv.accedo.one.core.model.config.S3Config
import tv.accedo.one.core.model.config.analytics
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.player.VideoCompletionHelper
import tv.accedo.one.core.plugins.interfaces.AnalyticsPlugin
import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin
import tv.accedo.one.core.plugins.interfaces.VideoAds
import tv.accedo.one.core.plugins.interfaces.VideoPlayer
import app.util.buildPlaybackAnalytics
import app.util.logIf
import timber.log.Timber
import app.util.toJsonObjectString
import java.util.concurrent.atomic.AtomicInteger

/** Main analytics manager that coordinates plugin management, event tracking, and player analytics integration. */
class OneAnalytics(
    val preferencesDataStore: SettingsStore,
    val pluginFactory: PluginLoader,
    val configRepository: ConfigRepository,
) : VideoPlayer.PlayerListener, VideoAds.AdsListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Each v1 plugin paired with the config it was created from; the config key is what
     * setupV1Plugins uses to skip duplicates, and its events map decides which events reach the
     * plugin.
     */
    val plugins: MutableList<Pair<AnalyticsPlugin, AnalyticsConfig>> = mutableListOf()
    /**
     * v2 plugins wrapped with their integration and their per-event definitions; duplicates are
     * detected by the plugin's own key.
     */
    val pluginsV2: MutableList<ResourceMapper> = mutableListOf()

    /**
     * The current session and the parts taken from it; setPlayer replaces all of them together and
     * moves the listeners across.
     */
    var player: PluginLoader.VideoPlayerSession? = null
    var videoPlayer: VideoPlayer? = null
    var videoCompletionHelper: VideoCompletionHelper? = null
    var videoAds: List<VideoAds>? = null
    /**
     * Base context for playback events; setPlayer rebuilds it from the global context plus the
     * content item.
     */
    var videoBindingContext: BindingContext = GlobalBindingContext.current

    /**
     * These four carry the previous player state between onPlayerStateChanged calls; -1 means no
     * state has been seen yet, and setPlayer resets them for each new player.
     */
    var isVideoBuffering: Boolean = false
    var isVideoStarted: Boolean = false
    var playWhenReady: Boolean = false
    var playbackState: Int = -1

    /**
     * Heartbeat loop for the current player; it is cancelled and possibly restarted on every
     * setPlayer.
     */
    var heartbeatJob: Job? = null

    /** Events tracked and not yet handled; awaitForIdle waits while any is left. */
    private val pendingEvents = AtomicInteger()
    /**
     * True while at least one event raised by track has not finished trackInternal; heartbeat
     * sends never touch the count.
     */
    val eventChannelBusy: Boolean
        get() = pendingEvents.get() > 0
    /**
     * Created with no capacity, so send suspends until the consumer receives, which is why track
     * sends from a separate coroutine.
     */
    val eventChannel = Channel<Pair<String, BindingContext>>()

    /**
     * Read from the repository on every access, so setup, gating and playback contexts always see
     * the current configuration.
     */
    val s3Config: S3Config
        get() = configRepository.getS3Config()

    init {
        // The previous handler is kept so it still runs after the plugins are told of the crash;
        // when there was none, the exception is rethrown instead.
        val backupExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, exception ->
            crash(exception)
            backupExceptionHandler?.uncaughtException(thread, exception) ?: throw exception
        }

        // Queued events are handed to the plugins one at a time, in order.
        GlobalScope.launch(Dispatchers.IO) {
            // A single loop drains the channel, so trackInternal never runs for two events at the
            // same time.
            while (!eventChannel.isClosedForReceive) {
                val (event, bindingContext) = eventChannel.receive()
                trackInternal(event, bindingContext)
                // The count drops only after an event is handled, so the busy flag is down once
                // every tracked event is. awaitForIdle polls this flag.
                pendingEvents.decrementAndGet()
            }
        }

        // Language changes in the settings preferences are turned into events through
        // onSharedPreferenceChanged.
        preferencesDataStore.settingsPrefs.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // Only the language key produces an event; any other key, including null, is ignored.
        when (key) {
            "user_preferred_language" -> track("action.localeChange", GlobalBindingContext.current)
        }
    }

    /**
     * Sets up the analytics plugins based on the configuration.
     */
    fun setupPlugins() {
        // Both set-ups read the current config; calling this again adds only plugins whose keys
        // are new and keeps the ones already loaded.
        setupV1Plugins()
        setupV2Plugins()
    }

    private fun setupV1Plugins() {
        // Disabled configs are never instantiated.
        val v1Plugins = s3Config.features.analytics.filter {
            it.enabled
        }

        for (analyticsConfig in v1Plugins) {
            if (plugins.any { it.second.key == analyticsConfig.key }) {
                Logger.i("The <${analyticsConfig.key}> v1 plugin is already added.")
                continue
            }
            // A config the factory cannot turn into a plugin is skipped without a log.
            val plugin = pluginFactory.createAnalyticsPlugin(analyticsConfig) ?: continue
            plugins.add(plugin to analyticsConfig)
        }
    }

    fun setupV2Plugins() {
        val integrationsV2Keys = s3Config.integrations.analytics.keys.toList()
        // Inverts the global event map per integration key, keeping only the events that have
        // definitions for that key. For example, {"playback.play": {"ga": [d1]}, "action.login":
        // {"fb": [d2]}} with integrations ga and fb gives ga to {"playback.play": [d1]} and fb to
        // {"action.login": [d2]}.
        val eventMappingJoinedV2Keys = integrationsV2Keys
            .associateWith { key ->
                s3Config.analyticsEventsMap.mapNotNull { (accedoEventKey, v2Events) ->
                    v2Events[key]?.let { accedoEventKey to it }
                }.toMap()

            }
        // Every integration key is in the joined map, so each integration is offered to
        // addV2Plugin, even one whose mapping is empty.
        s3Config.integrations.analytics.forEach { (key, integration) ->
            eventMappingJoinedV2Keys[key]?.let {
                addV2Plugin(
                    key = key,
                    integration = Integration(integration.configuration),
                    eventMapping = it
                )
            }
        }
    }

    private fun addV2Plugin(
        key: String,
        integration: Integration,
        eventMapping: Map<String, List<EventDefinition>>,
    ) {
        // An existing plugin with this key keeps its old mapping; the new one is dropped.
        if (pluginsV2.any { it.plugin.key == key }) {
            Logger.i("The <$key> v2 plugin is already added.")
            return
        }
        val plugin = pluginFactory.createAnalyticsV2Plugin(key, integration, eventMapping)
        plugin?.let {
            pluginsV2.add(
                ResourceMapper(it, integration, eventMapping)
            )
        }
    }

    /**
     * Consent is set on the v1 plugins only; v2 mappers are left unchanged.
     */
    fun applyConsent(consent: ConsentManagementPlugin.ConsentState) {
        for ((plugin, _) in plugins) {
            plugin.consentState = consent
        }
    }

    fun flush() {
        for ((plugin, config) in plugins) {
            try {
                plugin.flush()
            } catch (error: Error) {
                Logger.w(
                    error,
                    message = "Uncaught exception in analytics plugin '${config.key}' flush method, logging and ignoring.",
                )
            }
        }
    }

    /**
     * Runs from the default uncaught exception handler on whichever thread crashed, before the
     * previous handler; only v1 plugins are notified.
     */
    private fun crash(throwable: Throwable) {
        for ((plugin, config) in plugins) {
            try {
                plugin.crash(throwable)
            } catch (error: Error) {
                Logger.w(
                    error,
                    message = "Uncaught exception in analytics plugin '${config.key}' crash method, logging and ignoring.",
                )
            }
        }
    }

    /**
     * Queues an analytics event for the plugins, if any of them tracks it.
     */
    fun track(event: String, bindingContext: BindingContext) {
        // Events that nothing would handle are dropped here, before the pending count is raised,
        // so they never delay awaitForIdle.
        if (isEventTracked(event).not()) {
            return
        }

        // Each call sends from its own coroutine, so two quick calls are not guaranteed to reach
        // the channel in call order. The count is raised before the launch so awaitForIdle
        // already sees this event as pending.
        pendingEvents.incrementAndGet()
        GlobalScope.launch(Dispatchers.IO) {
            // The global context is merged now, at call time, so handling later on the consumer
            // still sees the values from when the event was raised.
            eventChannel.send(Pair(event, bindingContext.withContext(GlobalBindingContext.current)))
        }
    }

    /**
     * Actual implementation of sending an analytics event to the plugins.
     */
    private suspend fun trackInternal(event: String, bindingContext: BindingContext) {
        // Binding evaluation runs on the main thread, so the IO consumer switches to it for every
        // map it evaluates.
        val evaluatedEventData =
            withContext(Dispatchers.Main) { getBoundPropertyMap(EventProperties.properties, bindingContext) }

        // A v1 plugin observes an event when the plugin marks it mandatory or its config lists it;
        // this filter is the same one isEventTracked uses.
        val observedPlugins = plugins.filter {
            it.first.mandatoryEvents.contains(event) || it.second.events.containsKey(event)
        }

        for ((plugin, config) in observedPlugins) {
            try {
                // Overrides are evaluated per plugin against the same context, so two plugins can
                // bind different expressions for one event.
                val valueOverrides =
                    withContext(Dispatchers.Main) { getBoundPropertyMap(config.valueOverrides, bindingContext) }

                val eventNameOverrides =
                    withContext(Dispatchers.Main) { getBoundPropertyMap(config.eventNameOverrides, bindingContext) }

                // Whether the custom or the standard track method is called depends only on the
                // plugin's config.
                if (config.customEvents.contains(event)) {
                    plugin.trackCustomEvent(
                        event,
                        evaluatedEventData,
                        valueOverrides,
                        eventNameOverrides,
                    )
                } else {
                    plugin.track(
                        event,
                        evaluatedEventData,
                        valueOverrides,
                        eventNameOverrides,
                    )
                }
            } catch (error: Throwable) {
                Logger.w(
                    error,
                    message = "Uncaught exception in analytics plugin '${config.key}' track method, logging and ignoring.",
                )
            }
        }

        // Every v2 mapper gets the event; trackV2 returns early for mappers with no definitions
        // for it.
        pluginsV2.forEach {
            try {
                // For login and logout, user properties are evaluated and sent before the event
                // definitions; if evaluateFields gives null, trackUser is skipped but the event
                // still goes through.
                if (event == "action.logout" || event == "action.login") {
                    it.integration.userProperties?.let { userProperties ->
                        evaluateFields(userProperties, bindingContext)?.let { userProperties ->
                            it.plugin.trackUser(event, userProperties)
                        }
                    }
                }
                trackV2(
                    it,
                    event,
                    bindingContext,
                )
            } catch (error: Throwable) {
                Logger.w(
                    error,
                    message = "Uncaught exception in analytics plugin '${it.plugin.javaClass.simpleName}' track method, logging and ignoring.",
                )
            }
        }
    }

    private fun trackV2(
        pluginV2Setup: ResourceMapper,
        accedoEvent: String,
        bindingContext: BindingContext,
    ) {
        // isEventTracked checks the global map, so an event can be queued and still have no
        // definitions for this particular integration.
        val eventDefinitions = pluginV2Setup.eventMapping[accedoEvent] ?: return
        // One app event can produce several v2 events, each with its own name and separately
        // evaluated properties.
        eventDefinitions.forEach {
            val properties = evaluateFields(it.properties, bindingContext)
            Timber.logIf(
                FeatureFlags.analyticsV2Logs,
                "\nAnalyticsV2Event: $accedoEvent" +
                        "\nEvaluated EventDataMap:" +
                        "\n${properties.toJsonObjectString()}",
            )
            pluginV2Setup.plugin.track(
                eventName = it.eventName,
                data = properties
            )
        }
    }

    /**
     * Suspends execution until the queue of event channels is empty.
     *
     * @param maxWaitingTimeMillis the maximum waiting time.
     *     Setting it to the [Long.MAX_VALUE] (i.e. by default) practically means
     *     "wait forever" prior the queue is empty.
     */
    suspend fun awaitForIdle(maxWaitingTimeMillis: Long = Long.MAX_VALUE) =
        withContext(Dispatchers.IO) {
            // withTimeout throws a cancellation exception when the limit passes; with the default
            // limit the wait ends only when the count reaches zero.
            withTimeout(maxWaitingTimeMillis) {
                // The count is polled every 10 ms rather than awaited.
                while (eventChannelBusy) {
                    delay(timeMillis = 10)
                }
            }
        }

    private fun isEventTracked(event: String): Boolean {
        // True when any v1 plugin observes the event or the global map has any v2 definition for
        // it, whichever integration that is.
        val trackedByPlugin =
            plugins.firstOrNull { it.first.mandatoryEvents.contains(event) || it.second.events.containsKey(event) } != null
        return trackedByPlugin || s3Config.analyticsEventsMap.containsKey(event)
    }

    /**
     * Evaluate a binding context expression contained in a string keyed map.
     * The mapped values will contain concrete strings and the number of the keys is left intact.
     */
    internal fun getBoundPropertyMap(
        properties: Map<String, String>,
        bindingContext: BindingContext,
    ): Map<String, String> {
        // Each value is treated as a binding expression and replaced by its evaluated string.
        return properties.mapValues {
            bindingContext.evaluate(it.value)
        }
    }

    /**
     * Analytics helper for players.
     */
    fun setPlayer(
        activity: Activity?,
        player: PluginLoader.VideoPlayerSession?,
        contentItem: ContentItem? = null,
        resumePoint: Long = 0L,
    ) {
        // Remove listener from the old player as soon as it's no longer used.
        videoPlayer?.removeListener(this)

        // Stop the old completion helper.
        videoCompletionHelper?.stopReporting()

        // Old ad listeners are removed before the list is replaced, so events from the old ads
        // stop reaching this object.
        videoAds?.forEach { it.removeListener(this) }

        // Now set the values of the new player.
        this.player = player
        // A null session clears the player, helper and ads; no listeners are registered and the
        // heartbeat is cancelled without restarting.
        videoPlayer = player?.videoPlayer

        videoCompletionHelper =
            player?.let {
                // Only logged. With resumePoint 60000 and videoDuration 600, 60000 / 10 / 600 =
                // 10, which is a percentage when the resume point is in milliseconds and the
                // duration in seconds; a null duration gives null.
                val resumePointPercentage = (contentItem?.videoDuration?.let { duration -> resumePoint / 10f / duration })?.toInt()

                Timber.logIf(
                    FeatureFlags.analyticsV2Logs,
                    "playback.percentages.x resumePoint in percentage: $resumePointPercentage %",
                )

                // The thresholds handed to the completion helper; its listener receives the
                // reached value as reported.
                val percentages = listOf(5, 10, 25, 50, 75, 90, 100)

                VideoCompletionHelper(
                    it, percentages, resumePoint
                ).apply {
                    // Each report becomes an event named after its threshold, such as
                    // playback.percentages.25, with current and reported added under
                    // player.percentages.
                    listener = { current, reported ->
                        Logger.d("A1 video completion event: current=$current, reported=$reported")
                        player
                            .buildPlaybackAnalytics(
                                s3Config,
                            )
                            .withContext(GlobalBindingContext.current)
                            .withElement(contentItem)
                            .withElement(
                                BindingContexts.createDictionary(
                                    "player",
                                    mapOf(
                                        "percentages" to mapOf(
                                            "current" to current,
                                            "reported" to reported,
                                        ),
                                    ),
                                ),
                            ).let {
                                // This goes through track, so a threshold no plugin tracks is
                                // dropped.
                                track("playback.percentages.$reported", it)
                            }
                    }
                }
            }
        videoAds = player?.videoAds

        videoBindingContext =
            GlobalBindingContext.current
                .withElement(contentItem)

        // The reset keeps the first state from the new player from being treated as a repeat of
        // the old player's last state.
        isVideoBuffering = false
        isVideoStarted = false
        playWhenReady = false
        playbackState = -1

        // Now register on the new player.
        videoPlayer?.addListener(this)
        videoAds?.forEach { it.addListener(this) }

        // Notify the plugins as well.
        for ((plugin, _) in plugins) {
            // v1 plugins are told of every switch, including a null session.
            plugin.track(activity, player, contentItem, s3Config)
        }

        heartbeatJob?.cancel()

        // The heartbeat starts only if some plugin tracks it when setPlayer runs; a plugin loaded
        // later does not start it.
        if (videoPlayer != null && isEventTracked("playback.heartbeat")) {
            heartbeatJob =
                GlobalScope.launch(Dispatchers.IO) {
                    while (isActive) {
                        // The delay comes first, so the first heartbeat is due 30 seconds after
                        // setPlayer, and one is sent only while the player reports that it is
                        // playing.
                        delay(HEARTBEAT_INTERVAL_MILLIS)

                        if (
                            isActive &&
                            player
                                ?.videoPlayer
                                ?.isPlaying == true
                        ) {
                            // This sends straight into the channel rather than through track, so
                            // the busy flag is not raised and the context is not merged with
                            // GlobalBindingContext.current.
                            eventChannel.send(
                                Pair(
                                    "playback.heartbeat",
                                    videoBindingContext.withContext(
                                        player.buildPlaybackAnalytics(
                                            s3Config,
                                        ),
                                    ),
                                ),
                            )
                        }
                    }
                }
        }
    }

    // region PlayerListener

    override fun onPlayerError(error: Exception) {}

    /**
     * A call identical to the previous one is ignored, except state 7, which is reported each
     * time.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        // Repeated states are ignored, except for quality changes (7).
        if (this.playWhenReady == playWhenReady &&
            this.playbackState == playbackState &&
            playbackState != 7
        ) {
            return
        }

        // The completion helper receives only the states that pass the repeat check.
        videoCompletionHelper?.onPlayerStateChanged(playWhenReady, playbackState)

        val bindingContext =
            videoBindingContext.withContext(
                player.buildPlaybackAnalytics(
                    s3Config,
                ),
            )

        when (playbackState) {
            // Buffering.
            2 -> {
                // Buffering repeated with a changed playWhenReady is read as pause or resume, not
                // as a new buffering start. For example, (true, 2) followed by (false, 2) tracks
                // playback.pause.
                if (this.playbackState == playbackState) {
                    if (playWhenReady) {
                        track("playback.resume", bindingContext)
                    } else {
                        track("playback.pause", bindingContext)
                    }
                } else {
                    // The flag lets the next ready state report bufferComplete before play, resume
                    // or pause.
                    isVideoBuffering = true
                    track("playback.bufferStart", bindingContext)
                }
            }

            // Ready.
            3 -> {
                if (isVideoBuffering) {
                    isVideoBuffering = false
                    track("playback.bufferComplete", bindingContext)
                }


                // The first ready state with playWhenReady tracks play and later ones track
                // resume; isVideoStarted is reset only by the idle state or by setPlayer.
                if (playWhenReady) {
                    if (isVideoStarted) {
                        track("playback.resume", bindingContext)
                    } else {
                        track("playback.play", bindingContext)
                    }
                    isVideoStarted = true
                } else {
                    track("playback.pause", bindingContext)
                }
            }

            // Ended.
            4 -> {
                track("playback.complete", bindingContext)
            }

            // Idle: the player is back to its initial state.
            1 -> {
                isVideoStarted = false
            }

            // Quality change.
            7 -> {
                track("playback.qualityChange", bindingContext)
            }
        }

        // Stored after the branches, so the checks above compare against the previous call's
        // values.
        this.playWhenReady = playWhenReady
        this.playbackState = playbackState
    }

    override fun onSeekCompleted(oldPositionMs: Long, newPositionMs: Long) {
        // Equal positions count as forward.
        val seekDirection = if (newPositionMs < oldPositionMs) "backward" else "forward"
        // Integer division truncates, so 1999 ms becomes 1 second.
        val newPositionSeconds = newPositionMs / 1000

        videoBindingContext
            .withContext(
                player.buildPlaybackAnalytics(
                    s3Config,
                ),
            )
            .withElement(BindingContexts.createDictionary("seek", mapOf("direction" to seekDirection)))
            .withElement(BindingContexts.createDictionary("player", mapOf("seekDirection" to seekDirection)))
            .also { seekContext ->
                val seekStartPositionSeconds = oldPositionMs / 1000
                val startPositionContext = BindingContexts.createDictionary("player", mapOf("position" to seekStartPositionSeconds))
                val completePositionContext = BindingContexts.createDictionary("player", mapOf("position" to newPositionSeconds))
                // Both events are queued when the seek has already completed, share the direction
                // context and differ only in player.position: the old position for start, the new
                // one for complete.
                track("playback.seekStart", seekContext.withElement(startPositionContext))
                track("playback.seekComplete", seekContext.withElement(completePositionContext))
            }
    }

    // endregion

    // region AdsListener

    override fun onAdEvent(videoAds: VideoAds, event: VideoAds.AdEvent, adInfo: VideoAds.AdInfo) {
        when (event) {
            // Ad events not listed here produce no analytics event.
            VideoAds.AdEvent.AD_LOADED,
            VideoAds.AdEvent.AD_POD_START,
            VideoAds.AdEvent.AD_POD_COMPLETE,
            VideoAds.AdEvent.AD_START,
            VideoAds.AdEvent.AD_COMPLETE,
            VideoAds.AdEvent.AD_SKIPPED,
                -> {
                // The enum name becomes lower camel case: AD_POD_START turns into ad_pod_start,
                // then AdPodStart, then adPodStart, giving playback.adPodStart.
                track(
                    "playback.${event.name.lowercase().split('_').joinToString("") { it.replaceFirstChar(Char::uppercase) }.replaceFirstChar(Char::lowercase)}",
                    videoBindingContext.withContext(
                        player.buildPlaybackAnalytics(
                            s3Config,
                        ),
                    ),
                )
            }
        }
    }

    override fun onAdPositionUpdate(currentPositionSeconds: Int) {
        // Each position update queues a separate event carrying the position under ad.position, as
        // long as some plugin tracks it.
        track(
            "playback.adProgressUpdate",
            videoBindingContext.withContext(
                player.buildPlaybackAnalytics(
                    s3Config,
                ),
            ).withElement(
                BindingContexts.createDictionary(
                    "ad",
                    mapOf("position" to currentPositionSeconds),
                ),
            ),
        )
    }

    // endregion

    companion object {
        /**
         * The heartbeat is sent every 30 seconds.
         */
        private const val HEARTBEAT_INTERVAL_MILLIS: Long = 30_000L
    }
}
