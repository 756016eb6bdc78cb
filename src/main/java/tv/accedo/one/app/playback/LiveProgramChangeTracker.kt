/*
 * Sends a playback.liveProgramChange analytics event when a live program changes. The binding
 * context is built from the current program element and then extended with playback analytics
 * built from the session and the S3 config. Only the current program goes into the event.
 */
package tv.accedo.one.app.playback

import app.plugins.PluginLoader
import app.util.buildPlaybackAnalytics
import tv.accedo.one.app.playback.features.OnAir
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.content.ContentItem

internal class LiveProgramChangeTracker(private val session: PluginLoader.VideoPlayerSession, private val onAir: OnAir, private val fragment: VideoPlayerFragment) : (ContentItem?, ContentItem?) -> Unit {
    public override fun `invoke`(previousProgram: ContentItem?, currentProgram: ContentItem?) {
        this.trackLiveProgramChange(previousProgram, currentProgram)
    }

    private fun trackLiveProgramChange(previousProgram: ContentItem?, currentProgram: ContentItem?) {
        val tracking = GlobalBindingContext.withElement(currentProgram)
        val playbackAnalytics =
            this.session.buildPlaybackAnalytics(
                this.onAir.configRepository.getS3Config()
            )
        val contextTracking: BindingContext =
            tracking.withContext(playbackAnalytics)
        this.fragment.analytics.track("playback.liveProgramChange", contextTracking)
    }

}
