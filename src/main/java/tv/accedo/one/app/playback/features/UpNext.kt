/*
 * Shows a panel of recommended items over the player once playback passes the fully-watched marker
 * or ends, and removes it if playback resumes before that point. launch registers a player
 * listener, a progress observer and a lifecycle observer. Each progress update goes through
 * handlePlaybackProgress to show or hide the panel, and the ended state calls show with an opaque
 * background. show builds one card per entry of the view model's content list and, with autoplay,
 * starts a countdown on the first entry that calls onPlayNext when it finishes. The lifecycle
 * observer pauses and resumes that countdown along with the owner.
 */
package tv.accedo.one.app.playback.features

import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.user3.ConfigRepository
import app.device.FeatureFlags
import dynamicui.components.DrawableFactory
import app.playback.CountdownController
import app.playback.VideoPlayerViewModel
import app.playback.bindContentItem
import app.playback.isFullyWatched
import app.user2.SettingsStore
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.components.GradientDirection
import tv.accedo.one.core.model.components.GradientProperty
import tv.accedo.one.core.model.components.OneColor
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.model.content.PlaybackItem.Companion.getContentItemPlayed
import tv.accedo.one.core.player.PlaybackProgress
import tv.accedo.one.core.plugins.interfaces.VideoPlayer
import tv.accedo.one.core.resource.ResourceLoader
import tv.accedo.one.app.R
import app.util.dpToPxInt
import app.util.getImageUrl
import app.util.getViewColorWithOpacity
import app.util.getViewThemeColor
import app.util.isInPictureInPictureModeCompat
import app.util.layoutInflater
import app.ui.binding.InfoCardBinding
import app.ui.binding.TagListBinding

class UpNext(
  val configRepository: ConfigRepository,
  val lifecycleOwner: LifecycleOwner,
  val preferencesDataStore: SettingsStore,
  val viewModel: VideoPlayerViewModel,
  val container: ViewGroup,
  val playbackProgress: PlaybackProgress
): VideoPlayer.PlayerListener {
  /**
   * The Boolean is true when the user clicks a card, and false when the countdown finishes or when
   * autoplay fires with a zero timeout.
   */
  var onPlayNext: ((ContentItem, Boolean) -> Unit)? = null
  /**
   * Kept after hide, so a later show reuses the same views; isVisible checks only whether its root
   * still has a parent.
   */
  private var binding: TagListBinding? = null
  private var countdownCounter: CountdownController? = null

  /**
   * Pausing cancels the countdown callbacks and resuming continues the countdown, so the timer
   * does not fire while the owner is paused.
   */
  private val lifecycleEventObserver = LifecycleEventObserver { _, event ->
    when (event) {
      Lifecycle.Event.ON_RESUME -> countdownCounter?.resumeCountdown()
      Lifecycle.Event.ON_PAUSE -> countdownCounter?.cancelCallbacks()
      else -> {}
    }
  }

  fun launch() {
    // isEnabled reads meta at call time, so if meta has no value yet, nothing is registered and
    // the panel never appears for this instance.
    if (!isEnabled) return

    playbackProgress.player.videoPlayer.addListener(this)
    playbackProgress.progress.observe(lifecycleOwner) { handlePlaybackProgress() }
    lifecycleOwner.lifecycle.addObserver(lifecycleEventObserver)
  }

  fun onKeyEvent(event: KeyEvent) {
    // Shortcut: pressing U seeks close to the end of the content
    if (FeatureFlags.upNextShortcuts && event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_U) {
      with(playbackProgress.player.videoPlayer) {
        // The marker is in seconds. For example, a marker of 600 seeks to 600000 - 3000 = 597000
        // ms; with no marker it seeks to 5000 ms before the end.
        val fullyWatchedMilliseconds =
          viewModel.playbackItem.value?.markers?.fullyWatched?.times(1000)
        val offsetMilliseconds = 3000
        seekTo(fullyWatchedMilliseconds?.minus(offsetMilliseconds) ?: (duration - 5000))
      }
    }
  }

  private fun handlePlaybackProgress() {
    if (!isAvailable) return

    val playbackItem = viewModel.playbackItem.value ?: return
    // Past the marker the panel is shown; before it, the panel is hidden only while playing, so
    // pausing early leaves it as it was.
    if (playbackProgress.player.isFullyWatched(playbackItem.markers)) {
      show()
    } else if (playbackProgress.player.videoPlayer.isPlaying) {
      hide()
    }
  }

  /**
   * isLive must be exactly false, so any other value, like picture-in-picture mode, keeps the
   * panel away.
   */
  val isAvailable: Boolean get() =
    isEnabled &&
      playbackProgress.player.videoPlayer.isLive == false &&
      !container.isInPictureInPictureModeCompat

  override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
    // 4: playback has ended
    if (playbackState == 4 && isAvailable) {
      show(playbackEnded = true)
    }
  }

  private fun show(playbackEnded: Boolean = false) {
    if (!isAvailable) return

    // Runs before the visibility check, so an already visible panel still switches to the ended
    // background.
    updateBackgroundVisibility(playbackEnded)

    // Stops each progress update from rebuilding the cards and restarting the countdown.
    if (isVisible) return

    val list = viewModel.contentList.value ?: return
    val thumbnail = viewModel.meta.value?.overlay?.images?.thumbnail.orEmpty()

    val autoPlay = viewModel.meta.value?.autoplayFirst == true
    val timeoutSeconds = viewModel.meta.value?.countdownSeconds ?: 0

    // A zero countdown with autoplay plays the first item at once without showing the panel; an
    // empty list does nothing.
    if (timeoutSeconds == 0 && autoPlay) {
      onPlayNext?.invoke(list.firstOrNull() ?: return, false)
      return
    }

    // Reuses the earlier binding if there is one; its card layout is emptied below before
    // refilling.
    val binding = binding ?: TagListBinding.inflate(container.context.layoutInflater, container, false)

    binding.title.text = GlobalBindingContext.tr("upNext.recommendations.title")
    binding.flexboxLayout.removeAllViews()

    var firstTitle: TextView? = null
    var countdownItem: ContentItem? = null
    // Shown in reverse order, so the first item ends up last and gets the countdown
    list.reversed().forEachIndexed { index, entry ->
      val tagBinding = InfoCardBinding.inflate(binding.root.context.layoutInflater, binding.root, false)
      entry.bindContentItem(tagBinding.title, tagBinding.imageview, thumbnail, tagBinding.desc)
      tagBinding.icon.setOnClickListener {
        onPlayNext?.invoke(entry, true)
      }
      tagBinding.root.layoutParams = ViewGroup.MarginLayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      ).apply {
        setMargins(
          binding.root.context.dpToPxInt(3),
          0,
          binding.root.context.dpToPxInt(3),
          0
        )
      }
      // After the reversal, the last index holds the list's first entry. For example, with 3
      // entries, index 2 is list[0].
      if (index == list.size - 1 && autoPlay) {
        firstTitle = tagBinding.text
        tagBinding.icon.requestFocus()
        countdownItem = entry
      }
      binding.flexboxLayout.addView(tagBinding.root)
    }

    if (thumbnail.isNotEmpty()) {
      ResourceLoader.loadImage(
        binding.expandIcon,
        GlobalBindingContext.withElement(viewModel.playbackItem.value?.getContentItemPlayed())
          .getImageUrl(thumbnail)
      )
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        binding.expandIcon.setForeground(
          DrawableFactory.createGradientDrawable(
            GradientProperty(
              direction = GradientDirection.UP,
              oneColor = OneColor(binding.expandIcon.getViewThemeColor(R.color.MD0Dark))
            ),
            binding.expandIcon.getViewColorWithOpacity(
              R.color.MD0Dark,
              0.1f
            )
          )
        )
      } else {
        // Fallback as foregrounds are not supported by Android API less than 23.
        binding.expandIcon.alpha = 0.7f
      }
    }

    // Any earlier countdown is cancelled before a new one may replace it.
    countdownCounter?.cancelCallbacks()
    if (autoPlay) {
      val item = countdownItem ?: return
      val countdownView = firstTitle ?: return
      countdownCounter = CountdownController(countdownView, "upNext.autoPlay.countDown").apply {
        onCountdownFinished = {
          onPlayNext?.invoke(item, false)
        }
        start(timeoutSeconds, item)
      }
    }

    // Stored before attaching, so isVisible and updateBackgroundVisibility see this binding.
    this.binding = binding
    //list view can be clicked
    binding.root.isClickable = true
    //cleanup old ui if any
    container.removeAllViews()
    //update ui
    container.addView(binding.root)

    // Needed on the first show, since the call above returned while binding was still null.
    updateBackgroundVisibility(playbackEnded)
  }

  /**
   * Detaches the panel and drops the countdown but keeps the binding for reuse.
   */
  private fun hide() {
    countdownCounter?.cancelCallbacks()
    countdownCounter = null

    binding?.root?.let {
      container.removeView(it)
    }
  }

  private fun updateBackgroundVisibility(playbackEnded: Boolean = false) {
    // When playback has ended, the panel gets a black background and shows the thumbnail if one is
    // configured; otherwise it is transparent and the thumbnail is gone.
    if (playbackEnded) {
      val upNextBinding = binding ?: return
      val thumbnail = viewModel.meta.value?.overlay?.images?.thumbnail.orEmpty()
      if (thumbnail.isNotEmpty()) {
        upNextBinding.expandIcon.visibility = View.VISIBLE
      }
      upNextBinding.root.setBackgroundColor(upNextBinding.root.getViewThemeColor(android.R.color.black))
    } else {
      val upNextBinding = binding ?: return
      upNextBinding.expandIcon.visibility = View.GONE
      upNextBinding.root.setBackgroundColor(upNextBinding.root.getViewThemeColor(android.R.color.transparent))
    }
  }

  /**
   * Delegates to the controller's hide and leaves the field set, unlike hide.
   */
  fun cancelCountdownCounter() {
    countdownCounter?.hide()
  }

  val isVisible: Boolean get() =
    binding?.root?.parent != null

  /**
   * Requires meta type "UP_NEXT" and the "autoplay" setting, which counts as true when it is
   * unset.
   */
  val isEnabled: Boolean get() =
    viewModel.meta.value?.type == "UP_NEXT" &&
      preferencesDataStore.getBoolean("autoplay", defaultValue = true)
}
