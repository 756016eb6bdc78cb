package app.plugins

import app.plugins.PluginLoader.VideoPlayerSession
import app.util.resolveAdTimestamp

/**
 * The content position of stream position positionMs: the time of stitched-in ads is left out.
 */
fun VideoPlayerSession.toContentPosition(positionMs: Number): Long = videoAds.resolveAdTimestamp(positionMs.toLong())

/**
 * The content position of positionMs in the session, in whole seconds.
 */
fun playbackPositionSeconds(session: VideoPlayerSession, positionMs: Number): Long = session.toContentPosition(positionMs) / 1000

/**
 * The content position of positionMs in the session, in whole seconds.
 */
fun VideoPlayerSession.contentPositionSeconds(positionMs: Number): Int = (toContentPosition(positionMs) / 1000).toInt()

/**
 * The fully-watched point when the item has no markers: the end of the content, in whole seconds.
 */
fun VideoPlayerSession.defaultEndSeconds(durationMs: Long): Int = (toContentPosition(durationMs) / 1000).toInt()

/**
 * A marker position given in milliseconds, in the whole seconds that player positions are compared in.
 */
fun VideoPlayerSession.toMarkerPosition(markerMs: Long): Int = (markerMs / 1000).toInt()
