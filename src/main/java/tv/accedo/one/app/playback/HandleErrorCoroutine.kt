/*
 * Handles a playback failure through an error dialog and reacts to the user's choice. With no
 * failure it shows a generic error dialog and stops. Otherwise it finds the content item involved,
 * packs its id and entitlement tags into dialog extras and waits for the dialog result. After a
 * successful login on an authentication-required error, it asks the fragment's onError callback to
 * restart playback.
 */
package tv.accedo.one.app.playback

import android.app.Activity
import android.os.Bundle
import androidx.core.os.bundleOf
import app.api.ApiResult
import app.api.getContentItem
import app.extensions.awaitErrorDialogResult
import app.extensions.showChildErrorDialog
import app.logging.Logger
import tv.accedo.one.app.dialogs.OneDialogFragment
import tv.accedo.one.core.model.content.PlaybackItem
import tv.accedo.one.core.network.NetworkErrorCodes
import tv.accedo.one.core.model.content.PlaybackItem.Companion.getContentItemPlayed

internal class HandleErrorCoroutine(private val failure: ApiResult.Failure<*>?, private val fragment: VideoPlayerFragment) {
    public suspend fun run() {
        val failure = this.failure
        if (failure == null) {
            this.fragment.showChildErrorDialog("error.generic.title", "error.generic.message")
            return
        }

        // The failure's own content item wins, and the view model's current playbackItem is used
        // otherwise, so item can still end up null.
        val item = failure.getContentItem()
            ?: this.fragment.viewModel.playbackItem.value?.let { item ->
                val result =
                    (item as PlaybackItem).getContentItemPlayed()
                result
            }
        val result = this.fragment.configRepository
        val errorCodeName: String = "itemId"
        val itemId: String? = item?.id
        val entitlementTags: String = "entitlementTags"
        var entitlementTagsArray: Array<String>? = null
        // With no item or no entitlement tags, both extras values stay null instead of being left
        // out of the Bundle.
        if (item != null) {
            val returnArrayList: Collection<String>? = item.videoEntitlementTags
            if (returnArrayList != null) {
                entitlementTagsArray = returnArrayList.toTypedArray()
            }
        }
        val localBundle: Bundle =
            bundleOf(errorCodeName to itemId, entitlementTags to entitlementTagsArray)
        val returnObject =
            this.fragment.awaitErrorDialogResult(
                result,
                failure,
                extras = localBundle
            )
        val objResultAs: OneDialogFragment.ActionResult? = returnObject
        // All three conditions must hold: the error code, an action of type login and a RESULT_OK
        // code. A null dialog result fails the check and skips the restart request.
        if (failure.errorCode == NetworkErrorCodes.AUTHENTICATION_REQUIRED && objResultAs?.action?.type == "login" && objResultAs.code == Activity.RESULT_OK) {
            Logger.i("Authentication result detected. Request to restart playback if user is authenticated.")
            val onError: Function2<String, String, Unit>? = this.fragment.onError
            if (onError != null) {
                onError.invoke("PLAYBACK_RESTART_REQUIRED_AFTER_AUTHENTICATION", "")
            }
        }
    }
}
