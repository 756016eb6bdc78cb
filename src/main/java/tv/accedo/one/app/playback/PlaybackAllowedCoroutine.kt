/*
 * Suspends until the playOverCellular LiveData emits its first value, then returns that value as a
 * Boolean.
 */
package tv.accedo.one.app.playback

import androidx.lifecycle.asFlow
import app.playback.PlaybackOverCellular
import kotlinx.coroutines.flow.first

internal class PlaybackAllowedCoroutine(private val playbackOverCellular: PlaybackOverCellular) {
    public suspend fun run(): Boolean {
        return this.playbackOverCellular.playOverCellular.asFlow().first() as Boolean
    }
}
