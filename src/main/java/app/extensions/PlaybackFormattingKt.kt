/*
 * Turns playback metadata into debugging text: adb commands that open each stream in the media3
 * demo player, a JSON sample entry for that player, and readable listings of streams, markers and
 * player tracks. Each builder walks its list in order, writing one block per stream or, for
 * streams with DRM, one per DRM entry. Each returns null when its list is empty.
 */
package app.extensions

import app.plugins.PluginLoader
import tv.accedo.one.core.model.content.PlaybackDescriptor

/**
 * Builds adb command lines that open each stream in the media3 demo player.
 *
 * Returns null if there are no video streams to display.
 */
fun PlaybackDescriptor.PlaybackInfo.buildAdbCommands(): String? {
    // An empty stream list gives null rather than an empty string, so callers can skip the
    // section.
    if (this.videoStreams.isEmpty()) {
        return null
    }

    val sb = StringBuilder()

    // A stream without DRM yields one command, and a stream with DRM yields one command per DRM
    // entry, each repeating the URL.
    this.videoStreams.forEach { item ->
        if (item.drms.isEmpty()) {
            sb.appendLine("  ${item.streamType}:")
            // The trailing backslash continues the shell command onto the next line, so the block
            // can be pasted as a single command.
            sb.appendLine("    adb shell am start -a androidx.media3.demo.main.action.VIEW \\")
            sb.appendLine("      -d '${item.url}'")
        } else {
            for (drm in item.drms) {
                sb.appendLine("  ${item.streamType} ${drm.type}:")
                sb.appendLine("    adb shell am start -a androidx.media3.demo.main.action.VIEW \\")
                sb.appendLine("      -d '${item.url}' \\")
                sb.appendLine("      --es drm_scheme '${drm.type.lowercase()}' \\")
                // This is appended without a newline. The line either gets a continuation
                // backslash when headers follow, or is ended by the appendLine() below.
                sb.append("      --es drm_license_uri '${drm.licenseUrl}'")

                if (drm.licenseTokenHeaders.isNotEmpty()) {
                    sb.appendLine(" \\")
                    sb.append("      --esa drm_key_request_properties ")

                    // Headers form one comma-separated list of quoted keys and values, with spaces
                    // in values escaped, so Bearer abc becomes 'Bearer\ abc'.
                    drm.licenseTokenHeaders.forEachIndexed { idx, (key, value) ->
                        if (idx > 0) sb.append(",")
                        sb.append("'$key','${value.replace(" ", "\\ ")}'")
                    }
                }

                // Ends the last line of this DRM block, whether or not headers were written.
                sb.appendLine()
            }
        }
    }

    return sb.toString()
}

/**
 * Creates a "samples" JSON fragment suitable for inclusion in a JSON formatted
 * samples list.
 *
 * Returns null if the PlaybackInfo object has no video streams.
 */
fun PlaybackDescriptor.PlaybackInfo.buildSamplesJson(name: String?): String? {
    if (this.videoStreams.isEmpty()) {
        return null
    }

    return buildString {

        appendLine("  {")
        // Only the first stream's live flag is checked. A name of Movie with a live first stream
        // gives Movie (Live), and a null name gives Unknown.
        appendLine("    \"name\": \"${name ?: "Unknown"}${if (this@buildSamplesJson.videoStreams[0].live) " (Live)" else ""}\",")
        appendLine("    \"samples\": [")

        this@buildSamplesJson.videoStreams.forEachIndexed { i, item ->

            if (item.drms.isEmpty()) {

                appendLine("      {")
                appendLine("        \"name\": \"${item.streamType}\",")
                appendLine("        \"uri\": \"${item.url}\"")

            } else {
                for ((j, drm) in item.drms.withIndex()) {
                    // FairPlay, matched case-insensitively, still gets an entry, but its uri is
                    // empty and its name is marked Unsupported.
                    if (drm.type.lowercase() == "fairplay") {
                        appendLine("      {")
                        appendLine("        \"name\": \"${item.streamType} ${drm.type} (Unsupported)\",")
                        appendLine("        \"uri\": \"\"")
                    } else {
                        appendLine("      {")
                        appendLine("        \"name\": \"${item.streamType} ${drm.type}\",")
                        appendLine("        \"uri\": \"${item.url}\",")
                        appendLine("        \"drm_scheme\": \"${drm.type.lowercase()}\",")
                        // Written without a newline so that a comma is added only when a
                        // drm_key_request_properties object follows.
                        append("        \"drm_license_uri\": \"${drm.licenseUrl}\"")

                        if (drm.licenseTokenHeaders.isEmpty()) {
                            appendLine()
                        } else {
                            appendLine(",")
                            appendLine("        \"drm_key_request_properties\": {")

                            drm.licenseTokenHeaders.forEachIndexed { idx, (key, value) ->
                                appendLine("          \"$key\": \"$value\"")
                                if (idx + 1 < drm.licenseTokenHeaders.size) {
                                    appendLine(",")
                                } else {
                                    appendLine()
                                }
                            }

                            appendLine("        }")
                        }
                    }
                    // Every DRM entry except the last is closed here. The last is closed with the
                    // stream.
                    if (j + 1 < item.drms.size) appendLine("      },")
                }
            }

            // Closes the stream's object, or its last DRM object, with a comma unless this is the
            // last stream. Two streams with two DRMs each give four objects.
            appendLine("      }" + (if (i + 1 < this@buildSamplesJson.videoStreams.size) "," else ""))
        }

        // Closes the samples array and the outer object, with no trailing newline.
        append("    ]\n  }")
    }
}

/**
 * Creates a simple text description of the markers.
 *
 * Returns null if there are no cues.
 */
fun PlaybackDescriptor.Markers.describeMarkers(): String? {
    // The FullyWatched and End lines are dropped as well when there are no cues.
    if (this.cues.isEmpty()) {
        return null
    }

    return buildString {
        appendLine("  FullyWatched: ${fullyWatchedPretty}")
        appendLine("  End: ${endPretty}")

        cues.forEachIndexed { idx, item ->
            appendLine("  Cue ${idx + 1}:")
            appendLine("    Type: ${item.type}")
            appendLine("    Skippable: ${item.skippable}")
            appendLine("    StartMs: ${item.startMsPretty}")
            appendLine("    EndMs: ${item.endMsPretty}")
        }
    }
}

/**
 * Returns a description of the PlaybackInfo.
 *
 * Returns null if there are no video streams.
 */
fun PlaybackDescriptor.PlaybackInfo.describeStreams(): String? {
    if (this.videoStreams.isEmpty()) {
        return null
    }

    return buildString {
        // Streams are numbered from 1. The DRM section, with token and license headers, appears
        // only for streams that have DRM entries.
        this@describeStreams.videoStreams.forEachIndexed { i, item ->
            appendLine("  Stream ${i + 1}:")
            appendLine("    Type: ${item.streamType}")
            appendLine("    URL:  ${item.url}")
            appendLine("    live: ${item.live}")

            if (item.drms.isNotEmpty()) {
                appendLine("    DRM:")
                item.drms.forEach { drm ->
                    appendLine("      Type:        ${drm.type}")
                    appendLine("      License URL: ${drm.licenseUrl}")
                    appendLine("      Token:       ${drm.token}")
                    appendLine("      License token headers:")
                    drm.licenseTokenHeaders.forEach { (key, value) ->
                        appendLine(
                            "        $key:\t$value"
                        )
                    }
                }
            }
        }
    }
}

/**
 * Produces a description of the player's tracks of the given [trackType].
 *
 * Returns null if there are no such tracks.
 */
fun PluginLoader.VideoPlayerSession.describeTracks(
    trackType: Int
): String? {

    return buildString {
        // The list is fetched inside buildString, so the return null below exits describeTracks
        // itself. This works because buildString is inline.
        val tracks = this@describeTracks.videoPlayer.getTracks(trackType)

        if (tracks.isEmpty()) {
            return null
        }

        // Tracks are numbered from 1 in the order the player returns them. The printed index is
        // the format's own field, separate from this position.
        tracks.forEachIndexed { idx, format ->
            appendLine("  Track ${idx + 1}:")
            appendLine("    index:     ${format.index}")
            appendLine("    id:        ${format.id}")
            appendLine("    trackType: ${format.trackType}")
            appendLine("    language:  ${format.language}")
            appendLine("    label:     ${format.label}")
            appendLine("    mimeType:  ${format.mimeType}")
        }
    }
}
