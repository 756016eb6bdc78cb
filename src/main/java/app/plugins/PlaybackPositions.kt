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
