/*
 * Holds an advertising ID, its ID type and the limit-ad-tracking flag.
 */
package app.util

data class AdTrackingInfo(
    val adIdType: String,
    val adId: String,
    val limitAdTracking: Boolean
)
