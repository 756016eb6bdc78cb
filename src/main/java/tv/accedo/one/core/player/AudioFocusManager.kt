/*
 * Pauses or ducks the player when another app takes audio focus, and restores the volume and
 * resumes playback when focus comes back. As a player listener, it requests focus when playback
 * becomes ready with playWhenReady set and abandons it when playback ends. Both calls use the same
 * request object. Focus callbacks arrive through onAudioFocusChange, where wasPlaying records
 * whether playback was running at a loss, so a later gain restarts only playback that a loss had
 * stopped.
 */
package tv.accedo.one.core.player

import android.content.Context.AUDIO_SERVICE
import android.media.AudioManager
import android.media.AudioManager.AUDIOFOCUS_GAIN
import android.media.AudioManager.AUDIOFOCUS_LOSS
import android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
import android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import timber.log.Timber
import tv.accedo.one.core.plugins.interfaces.VideoPlayer

class AudioFocusManager(val player: VideoPlayer) : VideoPlayer.PlayerListener,
    AudioManager.OnAudioFocusChangeListener {
    /**
     * Set only on a full or transient loss, and read on the next gain.
     */
    private var wasPlaying = false
    /**
     * Lazy, so the system service is first fetched when focus is requested or abandoned, and
     * player.view must have a context by then.
     */
    private val audioManager: AudioManager by lazy {
        player.view.context.getSystemService(AUDIO_SERVICE) as AudioManager
    }

    // Create audio attributes for the request
    private val audioFocusRequest: AudioFocusRequestCompat =
        AudioFocusRequestCompat.Builder(AUDIOFOCUS_GAIN).run {
            setAudioAttributes(
                AudioAttributesCompat.Builder().run {
                    setUsage(AudioAttributesCompat.USAGE_MEDIA)
                    setContentType(AudioAttributesCompat.CONTENT_TYPE_MOVIE)
                    build()
                },
            )
            // Declares that playback is not paused on a duckable loss; the CAN_DUCK branch lowers
            // the volume instead.
            setWillPauseWhenDucked(false)
            // The listener is this instance itself, so focus changes for this request are routed
            // to onAudioFocusChange.
            setOnAudioFocusChangeListener(this@AudioFocusManager)
            build()
        }

    override fun onAudioFocusChange(focusChange: Int) {
        Timber.i("Audio focus change: $focusChange")
        when (focusChange) {
            AUDIOFOCUS_LOSS,
            AUDIOFOCUS_LOSS_TRANSIENT,
            -> {
                // Pause when focus is lost
                wasPlaying = player.isPlaying
                // wasPlaying must be captured before pausing, because isPlaying is false
                // afterwards and the later gain would then never resume.
                if (player.isPlaying) player.pause()
            }
            // Lowers the volume to 0.1 (10%) and leaves wasPlaying unchanged, so the following
            // gain restores the volume without deciding anew whether to restart.
            AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Duck the audio level instead of pausing when focus is lost but ducking is allowed
                if (player.isPlaying) player.setMediaVolume(0.1f)
            }
            AUDIOFOCUS_GAIN -> {
                // Reset unconditionally, which also undoes any earlier ducking.
                player.setMediaVolume(1F)
                // Restarts only when the last pausing loss found the player playing and it is not
                // playing now, so playback the user stopped stays stopped.
                if (wasPlaying && !player.isPlaying) player.start()
                // Resume playback when audio focus is gained
            }
        }
    }

    override fun onPlayerStateChanged(
        playWhenReady: Boolean,
        playbackState: Int,
    ) {
        // Each ready callback with playWhenReady repeats the request, which reuses the same
        // request object.
        when (playbackState) {
            // ready
            3 -> if (playWhenReady) AudioManagerCompat.requestAudioFocus(audioManager, audioFocusRequest)
            // ended
            4 -> AudioManagerCompat.abandonAudioFocusRequest(audioManager, audioFocusRequest)
        }
    }
}
