/*
 * Starts playback of each emitted PlaybackItem through the fragment, and a null emission throws
 * NullPointerException at the non-null assertion.
 */
package tv.accedo.one.app.playback

import tv.accedo.one.core.model.content.PlaybackItem

internal class PlayItemObserver(private val fragment: VideoPlayerFragment) : (PlaybackItem?) -> Unit {
    public override fun `invoke`(value: PlaybackItem?) {
        this.onPlay(value)
    }

    private fun onPlay(item: PlaybackItem?) {
        this.fragment.play(item!!)
    }

}
