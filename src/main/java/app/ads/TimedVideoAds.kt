package app.ads

import tv.accedo.one.core.plugins.interfaces.VideoAds

/**
 * Ads stitched into the stream at known times, so stream positions and content positions differ.
 */
interface TimedVideoAds : VideoAds {
    /** The total length of the ads, in milliseconds. */
    val durationMs: Long

    /** The content position of stream position timestampMs, or null when it can't be told. */
    fun resolveTimestamp(timestampMs: Long): Long?
}
