package tv.accedo.one.app.playback.features

import android.annotation.SuppressLint
import android.os.SystemClock
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleObserver
import app.user3.ConfigRepository
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import tv.accedo.one.app.OneApplication
import tv.accedo.one.app.dialogs.OneStillWatchingDialogFragment
import tv.accedo.one.core.model.config.FeatureConfig
import tv.accedo.one.core.plugins.interfaces.VideoPlayer
import util.isFeatureSupported
import app.util.isInPictureInPictureModeCompat

/**
 * Shows the 'Are you still watching?' popup once the configured inactivity threshold has passed.
 */
@SuppressLint("RestrictedApi")
class StillWatching(
  val configRepository: ConfigRepository,
  val fragment: Fragment
) : VideoPlayer.PlayerListener, LifecycleObserver {

  /**
   * The config object is looked up once, when this class is constructed.
   */
  val properties: FeatureConfig.Playback.StillWatching =
    configRepository.getConfig().featureConfig.playback.stillWatching

  /**
   * Returns true right away if:
   *  1. The feature is disabled.
   *  2. The fragment is in picture-in-picture mode.
   *  3. The inactivity threshold has not passed yet.
   *
   * Otherwise shows the dialog and suspends until the user continues (true) or goes back (false).
   *
   *  @see [isInPictureInPictureModeCompat]
   */
  suspend fun isAllowedToContinue(): Boolean = when {
    // With a threshold of 600,000 ms and a session time of 1,000,000, the dialog appears only once
    // uptime passes 1,600,000 ms.
    !isEnabled() || fragment.isInPictureInPictureModeCompat || !isStillWatchingTimeExpired() -> true
    else -> suspendCoroutine { continuation ->
      OneStillWatchingDialogFragment.create("VOD").apply {
        // A continuation may be resumed only once; a second resume throws IllegalStateException,
        // so only one of these listeners may fire per dialog.
        setOnContinueListener { continuation.resume(true) }
        setOnBackListener { continuation.resume(false) }
      }.show(fragment.childFragmentManager, null)
    }
  }

  /**
   * @see [isEnabled].
   *
   * @see [FeatureConfig.Playback.StillWatching.inactivityThresholdMillis] for the interval
   * configuration value.
   * @see [SystemClock.uptimeMillis] for the time-stamp for running the calculation.
   * A session time of zero or less never counts as expired.
   */
  private fun isStillWatchingTimeExpired(): Boolean = isEnabled()
    && (OneApplication.sessionTimeData.value ?: 0L).let { sessionTime ->
      sessionTime > 0L &&
        properties.inactivityThresholdMillis + sessionTime < SystemClock.uptimeMillis()
    }

  /** Returns true if the config flag is enabled and the fragment's context supports the feature. */
  fun isEnabled(): Boolean {
    return properties.enabled && fragment.context.isFeatureSupported()
  }
}
