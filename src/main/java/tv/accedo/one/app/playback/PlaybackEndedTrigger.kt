/*
 * Lets a StillWatchingController callback trigger the fragment's playback-ended handling, and the
 * controller argument serves only to match the callback signature.
 */
package tv.accedo.one.app.playback

import tv.accedo.one.app.playback.features.StillWatchingController

internal class PlaybackEndedTrigger(private val fragment: VideoPlayerFragment) : (StillWatchingController) -> Unit {
    public override fun `invoke`(c: StillWatchingController) {
        this.onPlaybackEnded(c)
    }

    private fun onPlaybackEnded(c: StillWatchingController) {
        this.fragment.triggerPlaybackEnded()
    }

}
