/*
 * Forwards each reported API failure, null included, straight to the fragment's handleError
 * without filtering.
 */
package tv.accedo.one.app.playback

import app.api.ApiResult

internal class ErrorObserver(private val fragment: VideoPlayerFragment) : (ApiResult.Failure<*>?) -> Unit {
    public override fun `invoke`(value: ApiResult.Failure<*>?) {
        this.onError(value)
    }

    private fun onError(value: ApiResult.Failure<*>?) {
        this.fragment.handleError(value)
    }

}
