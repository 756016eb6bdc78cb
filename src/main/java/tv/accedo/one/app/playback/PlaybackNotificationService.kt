/*
 * A bound service that mirrors a VideoPlayer in a media-style notification with rewind, play/pause
 * and fast-forward buttons, and keeps itself in the foreground while a playback is attached.
 * Clients bind with bindToService, take the instance from ServiceBinder and call attachPlayback.
 * attachPlayback listens to the player, adds seek actions to its media session, renders the texts
 * from the content item and posts the notification at once. A coroutine then loads the artwork,
 * waits for the media session and then for playing state, and reposts after each step. Player
 * state changes repost through onPlayerStateChanged, and detachPlayback, run on unbind and
 * destroy, removes the notification and drops the player.
 */
package tv.accedo.one.app.playback

import tv.accedo.one.app.R
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.findViewTreeLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.logging.Logger
import tv.accedo.one.core.databinding.GlobalBindingContext as Binding
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.plugins.interfaces.VideoPlayer
import tv.accedo.one.core.resource.ResourceLoader
import app.util.appendIconStyle
import app.util.dpToPxInt
import app.util.getDrawableResId
import app.util.getThemeColor
import app.util.isTvDevice

class PlaybackNotificationService : Service(), VideoPlayer.PlayerListener {
    /**
     * The notification actions are built lazily on the first showNotification, when the service
     * already has its application context; each button sends its action string through
     * MediaControlReceiver.
     */
    private val actionPlay by lazy {
        getPlaybackAction(
            context = application,
            iconName = "play",
            titleResId = R.string.playback_button_play, action = "com.example.player.ACTION_PLAY"
        )
    }
    private val actionPause by lazy {
        getPlaybackAction(
            context = application,
            iconName = "pause",
            titleResId = R.string.playback_button_pause, action = "com.example.player.ACTION_PAUSE"
        )
    }
    private val actionRewind by lazy {
        getPlaybackAction(
            context = application,
            iconName = "arrow_counterclockwise_10",
            titleResId = R.string.playback_button_rewind, action = "com.example.player.ACTION_REWIND"
        )
    }
    private val actionFastForward by lazy {
        getPlaybackAction(
            context = application, iconName = "arrow_clockwise_10",
            titleResId = R.string.playback_button_fast_forward, action = "com.example.player.ACTION_FAST_FORWARD"
        )
    }
    /**
     * Session counterpart of actionRewind with the same action string; the callback seeks the
     * current player directly, e.g. from 25000 ms to 15000 ms, and does nothing once
     * detachPlayback has cleared videoPlayer.
     */
    private val mediaSessionActionRewind by lazy {
        getMediaSessionAction(
            context = application,
            iconName = "arrow_counterclockwise_10",
            titleResId = R.string.playback_button_rewind, action = "com.example.player.ACTION_REWIND"
        ) {
            videoPlayer?.let {
                it.seekTo(it.currentPosition - 10 * 1000)
            }
        }
    }
    /**
     * Same as the rewind action but 10000 ms forward, e.g. from 25000 ms to 35000 ms.
     */
    private val mediaSessionActionFastForward by lazy {
        getMediaSessionAction(
            context = application, iconName = "arrow_clockwise_10",
            titleResId = R.string.playback_button_fast_forward, action = "com.example.player.ACTION_FAST_FORWARD"
        ) {
            videoPlayer?.let {
                it.seekTo(it.currentPosition + 10 * 1000)
            }
        }
    }
    /**
     * Pixel size of 256 dp, used as both width and height when loading the artwork.
     */
    private val notificationLargeIconSize: Int by lazy {
        application.dpToPxInt(256)
    }
    private val notificationManager by lazy {
        NotificationManagerCompat.from(application)
    }
    /**
     * The channel this produces must carry PLAYBACK_NOTIFICATION_CHANNEL_ID, because the builder
     * posts to that id.
     */
    private val notificationChannelProducer: () -> NotificationChannel = NotificationChannelFactory
    /**
     * One builder is shared and changed by every showNotification. The channel is created on first
     * access, which always comes before the first notification is built.
     */
    private val notificationBuilder by lazy {
        NotificationCompat.Builder(application, PLAYBACK_NOTIFICATION_CHANNEL_ID).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(notificationChannelProducer())
            }
            setForegroundServiceBehavior(1)
            setPriority(1)
            setCategory(Notification.CATEGORY_TRANSPORT)
            setVisibility(1)
            setAutoCancel(false)
            setSmallIcon(R.drawable.ic_stat_icon_notification)
            setOnlyAlertOnce(true)
            setColorized(true)
            setColor(this@PlaybackNotificationService.getThemeColor(R.color.page_background))
        }
    }

    private val binder = ServiceBinder()
    private var videoPlayer: VideoPlayer? = null
    private var contentItem: ContentItem? = null

    /**
     * Content that showNotification reads on every rebuild. attachPlayback fills it, and
     * detachPlayback resets only the icon and style; the texts and intent stay until the next
     * attach overwrites them.
     */
    private var notificationLargeIcon: Bitmap? = null
    private var notificationStyle: androidx.media.app.NotificationCompat.MediaStyle? = null
    private var notificationContentTitle: String = ""
    private var notificationContentText: String = ""
    private var notificationContentDescription: String = ""
    private var notificationContentIntent: PendingIntent? = null

    /**
     * The artwork and session-wait coroutine of the current attachment. It is cancelled on
     * re-attach and detach so an old loop cannot repost for a previous item.
     */
    private var job: Job? = null

    fun attachPlayback(videoPlayer: VideoPlayer, contentItem: ContentItem) {
        // On TV the service stops itself before touching the player, so no listener, session
        // action or notification is set up.
        if (application.isTvDevice) {
            Logger.info("Notification service is not available on TV. Skipping to attach the playback.")
            stopSelf()
            return
        }

        // Unhook the previous player first, so re-attaching with another player leaves no stale
        // listener that would still drive this notification.
        this.videoPlayer?.removeListener(this)
        this.contentItem = contentItem
        this.videoPlayer = videoPlayer
        videoPlayer.addListener(this)
        this.videoPlayer?.setMediaSessionCustomActions(
            listOf(
                mediaSessionActionRewind,
                mediaSessionActionFastForward
            )
        )

        // The title falls back to item.title when there is no show title. The text is only set for
        // episodes, e.g. season 2, episode 5, "Pilot" gives "S2:E5 Pilot"; other items get an
        // empty line.
        Binding.withElement(contentItem).run {
            notificationContentTitle =
                evaluate("{{item.tvShow.title | default: item.title}}")
            notificationContentText =
                evaluate("{% if item.subtype == 'TV_SHOW_EPISODE' %}S{{item.tvShowSeason.season.number}}:E{{item.episode.number}} {{item.title}}{% else %}{% endif %}")
            notificationContentDescription = evaluate("{{ item.description }}")
        }
        // Compact view indices 0, 1 and 2 refer to the order of the actions that showNotification
        // adds: rewind, play/pause, fast-forward.
        notificationStyle =
            androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1, 2).setShowCancelButton(false)
        // Tapping the notification reopens the player for this item. FLAG_CANCEL_CURRENT replaces
        // an earlier intent with the same request code, so the current item id is used.
        notificationContentIntent = PendingIntent.getActivity(
            this,
            REQUEST_CODE_BACK_TO_PLAYBACK,
            VideoPlayerActivity.createIntent(
                this,
                contentItem.id,
                contentItem.type
            ).apply {
                flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            },
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_CANCEL_CURRENT
        )

        // Post at once without artwork, so the service enters the foreground right after attach
        // rather than after the image load.
        showNotification()
        job?.cancel()
        // GlobalScope is not tied to the service lifecycle, so this coroutine stops only through
        // job.cancel in attachPlayback or detachPlayback.
        job = GlobalScope.launch(Dispatchers.Main) {
            notificationLargeIcon = fetchLargeIcon(item = contentItem)
            showNotification()
            // Both waits poll every 100 ms with no time limit; they end only when the session
            // appears or plays, or when the job is cancelled.
            videoPlayer.whenMediaSessionReady { mediaSession ->
                notificationStyle?.setMediaSession(mediaSession.sessionToken)
                showNotification()
                // Forces the pause button once playback starts; later changes arrive through
                // onPlayerStateChanged.
                mediaSession.whenPlaying {
                    showNotification(isPlaying = true)
                }
            }
        }
    }

    /**
     * Runs from both onUnbind and onDestroy, so a second call must be harmless. With videoPlayer
     * already null it only cancels again.
     */
    fun detachPlayback() {
        hideNotification()
        this.videoPlayer?.removeListener(this)
        this.videoPlayer = null
        this.contentItem = null
        job?.cancel()
        notificationLargeIcon = null
        notificationStyle = null
    }

    /**
     * Every client receives the same binder.
     */
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onDestroy() {
        detachPlayback()
        super.onDestroy()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        detachPlayback()
        return super.onUnbind(intent)
    }

    /**
     * Reposts only for playbackState 3; playWhenReady then picks the pause button (true) or the
     * play button (false). Other states leave the notification as it is.
     */
    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        if (playbackState == 3) {
            showNotification(isPlaying = playWhenReady)
        }
    }

    /**
     * Uses the first non-null of still, poster and thumbnail. Only a String source is loaded, on
     * the IO dispatcher at the square icon size; a null item or any other source type gives no
     * large icon.
     */
    private suspend fun fetchLargeIcon(item: ContentItem?): Bitmap? {
        return withContext(Dispatchers.IO) {
            Logger.info("Fetching large icon...")
            when (val source = item?.imageStill ?: item?.imagePoster ?: item?.imageThumbnail) {
                is String -> ResourceLoader.loadResource(
                    resourceId = source,
                    width = notificationLargeIconSize,
                    height = notificationLargeIconSize
                )
                else -> null
            }
        }
    }

    /**
     * Resolves the styled icon by name and wraps the broadcast PendingIntent from
     * MediaControlReceiver; every button shares REQUEST_CODE_NOTIFICATION.
     */
    private fun getPlaybackAction(
        context: Context,
        iconName: String,
        @StringRes titleResId: Int,
        action: String
    ): NotificationCompat.Action {
        return NotificationCompat.Action.Builder(
            IconCompat.createWithResource(
                context,
                context.getDrawableResId(
                    iconName.appendIconStyle()
                )
            ),
            context.getString(titleResId),
            with(MediaControlReceiver) {
                context.createPendingIntent(
                    requestCode = REQUEST_CODE_NOTIFICATION,
                    action = action
                )
            }
        ).build()
    }

    /**
     * Custom session actions run the callback in-process. The action id reuses the notification
     * action string.
     */
    private fun getMediaSessionAction(
        context: Context,
        iconName: String,
        @StringRes titleResId: Int,
        action: String,
        callback: () -> Unit
    ): VideoPlayer.MediaSessionCustomAction {
        return VideoPlayer.MediaSessionCustomAction(
            action = action,
            name = context.getString(titleResId),
            icon = context.getDrawableResId(
                iconName.appendIconStyle()
            ),
            callback = callback
        )
    }

    // Polls until the player has created its media session.
    private suspend fun VideoPlayer.whenMediaSessionReady(
        callback: suspend (mediaSession: MediaSessionCompat) -> Unit
    ) {
        lateinit var mediaSession: MediaSessionCompat
        while (this.mediaSession == null) {
            delay(100)
        }
        // Reads the property again after the loop; if it has become null meanwhile, the method
        // returns without calling the callback.
        mediaSession = this.mediaSession ?: return
        callback(mediaSession)
    }

    // Polls until the session's playback state reports playing.
    private suspend fun MediaSessionCompat.whenPlaying(callback: () -> Unit) {
        // A null controller or playback state counts as not playing and keeps the loop going.
        while (this.controller?.playbackState?.state != PlaybackStateCompat.STATE_PLAYING) {
            delay(100)
        }
        callback()
    }

    private fun hideNotification() {
        // stopForeground removes the notification of a foreground start, and cancel also removes
        // one posted only through notify.
        stopForeground(true)
        notificationManager.cancel(PLAYBACK_NOTIFICATION_ID)
    }

    /**
     * True only when the player's view has a lifecycle owner that is at least RESUMED; no view or
     * no owner counts as not in foreground.
     */
    private val VideoPlayer.isInForeground get() = view?.findViewTreeLifecycleOwner()?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) ?: false

    private fun Context.isBackgroundRestrictedApp(): Boolean {
        // isBackgroundRestricted exists from API 28; earlier releases, or a missing
        // ActivityManager, count as not restricted.
        val backgroundRestricted =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getSystemService(Context.ACTIVITY_SERVICE).run {
                this as? ActivityManager
            }?.isBackgroundRestricted ?: false
        } else {
            false
        }
        return backgroundRestricted
    }

    @Suppress("DEPRECATION")
    private fun showNotification(isPlaying: Boolean = videoPlayer?.isPlaying ?: false) {
        // clearActions keeps repeated calls from adding up buttons; the order must stay in step
        // with setShowActionsInCompactView.
        notificationBuilder.clearActions()
            .addAction(actionRewind)
            .addAction(
                if (isPlaying) actionPause else actionPlay
            )
            .addAction(actionFastForward)
        notificationBuilder.setContentTitle(notificationContentTitle)
        notificationBuilder.setContentText(notificationContentText)
        notificationBuilder.setSubText(notificationContentDescription)
        notificationBuilder.setLargeIcon(notificationLargeIcon)
        notificationBuilder.setStyle(notificationStyle)
        notificationBuilder.setContentIntent(notificationContentIntent)
        // True when the player's view is not resumed, or when there is no player. Only that case
        // combined with a background restriction posts a plain notification; for example, a
        // resumed player on a restricted app still starts the foreground.
        val shouldShowNotification = videoPlayer?.isInForeground?.not() ?: true
        // A background-restricted app only posts the notification instead of going foreground
        if (shouldShowNotification && isBackgroundRestrictedApp()) {
            notificationManager.notify(
                PLAYBACK_NOTIFICATION_ID,
                notificationBuilder.build()
            )
        } else {
            startForegroundCompat(
                PLAYBACK_NOTIFICATION_ID,
                notificationBuilder.build(),
                FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        }
    }

    private fun Service.startForegroundCompat(
        id: Int,
        notification: Notification,
        foregroundServiceType: Int
    ) {
        // The foreground-service type argument exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(id, notification, foregroundServiceType)
        } else {
            startForeground(id, notification)
        }
    }

    companion object {
        /**
         * The id shared by notify, startForeground and cancel, so each path updates or removes the
         * same notification.
         */
        private const val PLAYBACK_NOTIFICATION_ID = 1000
        private const val PLAYBACK_NOTIFICATION_CHANNEL_ID = "com.midco.sportsplus.MEDIA_PLAYBACK"
        private const val REQUEST_CODE_BACK_TO_PLAYBACK = 1001
        private const val REQUEST_CODE_NOTIFICATION = 1000
        private val FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        /**
         * BIND_AUTO_CREATE creates the service if needed; the result of bindService is returned
         * unchanged.
         */
        fun Context.bindToService(connection: ServiceConnection): Boolean {
            return bindService(
                Intent(this, PlaybackNotificationService::class.java),
                connection,
                Context.BIND_AUTO_CREATE
            )
        }

        /**
         * Failures such as unbinding a connection that is not bound are logged instead of thrown.
         */
        fun Context.unbindFromService(connection: ServiceConnection) {
            try {
                unbindService(connection)
            } catch (e: Exception) {
                Logger.error(e, "Exception when unbinding notification service.")
            }
        }

    }

    /**
     * Hands the service instance itself to clients, so it only works for clients in the same
     * process.
     */
    inner class ServiceBinder : Binder() {
        fun getService() = this@PlaybackNotificationService
    }
}
