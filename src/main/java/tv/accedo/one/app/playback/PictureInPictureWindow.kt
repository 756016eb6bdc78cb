package tv.accedo.one.app.playback

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Rational
import android.view.View
import androidx.annotation.RequiresApi
import androidx.annotation.StringRes
import app.user3.ConfigRepository
import app.logging.Logger
import app.plugins.PluginLoader
import tv.accedo.one.app.playback.MediaControlReceiver.Companion.createPendingIntent
import tv.accedo.one.app.R
import tv.accedo.one.core.model.config.FeatureConfig
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.plugins.interfaces.VideoPlayer
import ui.style.copyGlobalVisibleRect
import app.util.appendIconStyle
import app.util.getDrawableResId
import app.util.isPictureInPictureAllowed
import app.util.isTvDevice

/**
 * A player listener that handles the Picture In Picture window.
 * @property configRepository the configuration repository.
 * @property activity the activity.
 *
 * @constructor Creates a new instance of the PictureInPictureWindow.
 */
class PictureInPictureWindow(
	val configRepository: ConfigRepository,
	val activity: Activity
) : VideoPlayer.PlayerListener {
	/**
	 * The configuration of the Picture In Picture window.
	 */
	val properties = configRepository.getConfig().featureConfig.playback.player.pictureInPicture

	/**
	 * Whether the Picture In Picture window is enabled by the configuration and supported on this type of device.
	 */
	val isEnabled =
		properties.enabled
				&& !activity.isTvDevice

	/**
	 * The current video player.
	 */
	private var videoPlayer: VideoPlayer? = null

	/**
	 * The play action.
	 */
	private val actionPlay: RemoteAction?

	/**
	 * The pause action.
	 */
	private val actionPause: RemoteAction?

	/**
	 * The rewind action.
	 */
	private val actionRewind: RemoteAction?

	/**
	 * The fast forward action.
	 */
	private val actionFastForward: RemoteAction?

	/**
	 * The video player view layout change listener. When the video player view's layout changes, the Picture In Picture
	 * related parameters (rational and rect) should be updated.
	 */
	private val videoPlayerLayoutChangeListener =
		View.OnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
			if (left != oldLeft || right != oldRight || top != oldTop || bottom != oldBottom)
				// Only real bound changes trigger an update, since both the aspect ratio and the
				// source rect come from the view's bounds.
				update()
		}

	/**
	 * Updates the params of the current Picture In Picture mode.
	 * @param isPlaying the playing state of the video player.
	 */
	fun update(isPlaying: Boolean = videoPlayer?.isPlaying ?: false) {
		if (activity.isFinishing) return
		if (!isEnabled) return
		// isEnabled is checked first, so this log only appears when the feature is configured on
		// but the device or system does not allow PIP.
		if (!isAvailable()) {
			Logger.info("Can't update the Picture In Picture parameters, PIP is not available on the device.")
			return
		}
		activity.setPictureInPictureParams(getPictureInPictureParams(isPlaying))
	}

	/**
	 * Enters the Picture In Picture mode.
	 */
	@SuppressLint("NewApi")
	fun enter() {
		if (activity.isFinishing) return
		if (!isEnabled) return
		if (!isAvailable()) {
			Logger.info("Can't enter in Picture In Picture mode, PIP is not available on the device.")
			return
		}
		val pictureInPictureParams = getPictureInPictureParams()
		// The same params are set on the activity before entering, so the stored params match the
		// window just opened.
		activity.setPictureInPictureParams(pictureInPictureParams)
		activity.enterPictureInPictureMode(pictureInPictureParams)
	}

	/**
	 * Attach the given video player to the Picture In Picture window.
	 * @param player the video player.
	 */
	fun attachPlayer(player: PluginLoader.VideoPlayerSession) {
		Logger.info("Attaching player to PIP window handler.")
		val videoPlayer = player.videoPlayer
		// Listeners are registered before the player is stored, and update() runs after so the
		// params reflect the new view and play state.
		videoPlayer.view.addOnLayoutChangeListener(videoPlayerLayoutChangeListener)
		videoPlayer.addListener(this)
		this.videoPlayer = videoPlayer
		update()
	}

	/**
	 * Detach the current video player from the Picture In Picture window.
	 */
	fun detachPlayer() {
		Logger.info("Detaching player from PIP window handler.")
		videoPlayer?.let {
			it.removeListener(this)
			it.view.removeOnLayoutChangeListener(videoPlayerLayoutChangeListener)
		}
		// With the player cleared, update() falls back to 16:9, no source rect and the play
		// action.
		videoPlayer = null
		update()
	}

	/**
	 * Creates the Picture In Picture Params for the Picture In Picture Mode.
	 * @return the parameters of the Picture In Picture mode.
	 */
	@RequiresApi(Build.VERSION_CODES.O)
	private fun getPictureInPictureParams(
		isPlaying: Boolean = videoPlayer?.isPlaying ?: false
	): PictureInPictureParams =
		PictureInPictureParams.Builder().also { builder ->
			builder.setAspectRatio(getRational())
			// Null when there is no player or the view has no visible area, so no hint is given.
			builder.setSourceRectHint(getSourceRect())
			builder
				.setActions(if (isPlaying) listOfNotNull(actionRewind, actionPause, actionFastForward) else listOfNotNull(actionRewind, actionPlay, actionFastForward))
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				// Auto-enter here is why onUserLeaveHint only calls enter() below Android 12.
				builder.setAutoEnterEnabled(true)
				builder.setSeamlessResizeEnabled(true)
			}
		}.build()

	/**
	 * Creates a `Rational` object that represents the aspect ratio of the Picture In Picture window.
	 * @return the `Rational` object that represents the aspect ratio of the Picture In Picture window.
	 */
	@RequiresApi(Build.VERSION_CODES.O)
	private fun getRational() =
		videoPlayer
			?.view
			?.takeIf { it.width > 0 && it.height > 0 }
			?.run {
				Logger.debug("Returns with $width:$height rational.")
				// Example: a 1920x1080 view gives 1920:1080, the same ratio as 16:9. A view not
				// yet laid out, with zero width or height, falls back to 16:9.
				Rational(width, height)
			}
			?: run {
				Logger.debug(if (videoPlayer == null) "No video player reference, returns with 16:9 rational." else "Video player view has no dimensions, returns with 16:9 rational.")
				Rational(16, 9)
			}

	/**
	 * Creates a `Rect` object that represents the source rect of the Picture In Picture window.
	 * @return the `Rect` object that represents the source rect of the Picture In Picture window.
	 */
	@RequiresApi(Build.VERSION_CODES.O)
	private fun getSourceRect() =
		videoPlayer
			?.view
			?.copyGlobalVisibleRect()
			?.takeIf { !it.isEmpty }
			?.also { Logger.debug("Source rect: $it") }
			.apply { if (this == null) Logger.debug(if (videoPlayer == null) "No video player reference, returns without source rect." else "Source rect is empty, returns without source rect.") }

	/**
	 * Creates a remote action for the Picture In Picture window.
	 * @param context the context used to load the resources.
	 * @param iconName the name of the icon of the action.
	 * @param titleResId the title of the action.
	 * @param action the intent action sent when the remote action is triggered.
	 *
	 * @return the remote action, or `null` below Android 8 Oreo.
	 */
	private fun createRemoteAction(
		context: Context,
		iconName: String,
		@StringRes titleResId: Int,
		action: String
	): RemoteAction? =
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The title string serves as both the action title and its content description.
			RemoteAction(
				run {
					Icon.createWithResource(
						context,
						activity.getDrawableResId(
							iconName.appendIconStyle()
						)
					)
				},
				context.getString(titleResId),
				context.getString(titleResId),
				context.createPendingIntent(REQUEST_CODE_PIP, action)
			)
		} else {
			null
		}

	/**
	 * Enters Picture In Picture mode if that preference is turned on.
	 */
	fun onUserLeaveHint() {
		// On Android 12 and above PIP mode is entered automatically, see setAutoEnterEnabled
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			enter()
		}
	}

	/**
	 * Checks whether the Picture In Picture mode available or not.
	 * @return `true` if the Picture In Picture mode available, `false` otherwise.
	 */
	@RequiresApi(Build.VERSION_CODES.O)
	fun isAvailable() = isEnabled
			&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.O // Picture In Picture is only available from Android 8 Oreo version and above.
			&& activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
			&& activity.isPictureInPictureAllowed()

	override fun onId3Data(data: String) = super.onId3Data(data)

	override fun onDrmSessionExpired(
		contentItem: ContentItem,
		nextPlaybackPosition: Int
	) =
		super.onDrmSessionExpired(contentItem, nextPlaybackPosition)

	override fun onPlayerStateChanged(
		playWhenReady: Boolean,
		playbackState: Int
	) {
		super.onPlayerStateChanged(playWhenReady, playbackState)
		// 3: the player is ready
		if (playbackState == 3) {
			// playWhenReady is passed as the playing state, and only when the player becomes
			// ready; other states leave the actions unchanged.
			update(playWhenReady)
		}
	}

	override fun onPlayerError(error: Exception) = super.onPlayerError(error)

	override fun onSeekCompleted(
		oldPosition: Long,
		newPosition: Long
	) {
		super.onSeekCompleted(oldPosition, newPosition)
	}

	companion object {
		/**
		 * The request code used when creating the pending intents.
		 */
		private const val REQUEST_CODE_PIP = 2000
	}

	/**
	 * Creates a new instance of the PictureInPictureWindow.
	 * @param configRepository the configuration repository.
	 * @param activity the activity.
	 */
	init {
		// Runs after the property initializers above, so isEnabled and the layout listener already
		// exist. The actions must be assigned before update(), which reads them; with no player
		// yet, the first params show play and use 16:9.
		actionPlay =
			createRemoteAction(activity, "play", R.string.pip_play, "com.example.player.ACTION_PLAY")
		actionPause =
			createRemoteAction(activity, "pause", R.string.pip_pause, "com.example.player.ACTION_PAUSE")
		actionRewind =
			createRemoteAction(activity, "arrow_counterclockwise_10", R.string.pip_rewind, "com.example.player.ACTION_REWIND")
		actionFastForward =
			createRemoteAction(activity, "arrow_clockwise_10", R.string.pip_fast_forward, "com.example.player.ACTION_FAST_FORWARD")
		update()
	}
}
