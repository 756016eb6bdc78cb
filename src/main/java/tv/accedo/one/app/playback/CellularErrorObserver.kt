/*
 * Receives the cellular-playback flag and asks the fragment to show its over-cellular error only
 * when the flag is false.
 */
package tv.accedo.one.app.playback

internal class CellularErrorObserver(private val fragment: VideoPlayerFragment) : (Boolean) -> Unit {
    public override fun `invoke`(value: Boolean) {
        this.onCellularResult(value)
    }

    private fun onCellularResult(allowed: Boolean) {
        if (!allowed) {
            this.fragment.showOverCellularError()
        }
    }

}
