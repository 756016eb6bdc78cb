/*
 * Models an action that opens an in-app screen, serialized under the type name
 * "NAVIGATE_TO_INTERNAL_VIEW" and parcelable so it can be passed between Android components. The
 * target screen is a plain string read from the JSON field "view" inside Parameters. Destination
 * collects known string values, and instance builds the action from a single string without
 * wrapping Parameters by hand.
 */
package tv.accedo.one.core.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This class is used for navigation to an internal page.
 */
@Parcelize
@Serializable
@SerialName("NAVIGATE_TO_INTERNAL_VIEW")
data class OneActionNavigateInternal(val parameters: Parameters) : OneAction(), OneActionNavigate,
    TrackableAction {

    /**
     * Because Parameters is nested, the serialized form holds the destination under "parameters"
     * then "view", not as a top-level field.
     */
    @Parcelize
    @Serializable
    data class Parameters(
        @SerialName("view") val destination: String
    ) : Parcelable

    companion object {
        fun instance(destination: String) = OneActionNavigateInternal(
            Parameters(destination)
        )
    }

    /**
     * Destinations are plain strings, so a value not listed here still deserializes; nothing in
     * this class checks it against the list.
     */
    object Destination {
        const val MORE = "MORE"

        const val PROGRAM_LIST = "PROGRAM_LIST"

        const val DOWNLOADS = "DOWNLOADS"

        const val WATCH_HISTORY = "WATCH_HISTORY"

        const val FAVORITES = "FAVORITES"

        const val SEARCH = "SEARCH"

        const val LOGIN = "LOGIN"

        const val REGISTER = "REGISTER"

        const val FORGOT_PASSWORD = "FORGOT_PASSWORD"

        const val SECOND_SCREEN_LOGIN = "SECOND_SCREEN_LOGIN"

        const val TERMS_AND_CONDITIONS = "TERMS_AND_CONDITIONS"

        const val DIAGNOSTIC = "DIAGNOSTIC"

        const val DIAGNOSTIC_PLATFORM_DETAILS = "DIAGNOSTIC_PLATFORM_DETAILS"

        const val DIAGNOSTIC_DEEPLINK_TEST = "DIAGNOSTIC_DEEPLINK_TEST"

        const val DIAGNOSTIC_UI_TEST = "DIAGNOSTIC_UI_TEST"

        const val DIAGNOSTIC_IAP_TEST = "DIAGNOSTIC_IAP_TEST"

        const val IAP = "IAP"

        const val DIAGNOSTIC_PAGE_TEST = "DIAGNOSTIC_PAGE_TEST"

    }
}
