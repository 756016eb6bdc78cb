/*
 * Describes a subtitle track for serialization: its URL plus type, language, label and kind, which
 * default to UNKNOWN or empty strings.
 */
package tv.accedo.one.core.model.content

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class Subtitle(
    val url: String,
    val type: SubtitleType = SubtitleType.UNKNOWN,
    val languageCode: String = "",
    val label: String = "",
    val kind: String = "")
{
    // Random id per instance; not part of equals, hashCode or toString
    val internalId: String = UUID.randomUUID().let { "internal/$it" }

    enum class SubtitleType {
        UNKNOWN, TTML, SAMI, SUB_RIP, WEBVTT, MP4TT;

        /**
         * UNKNOWN and SAMI reach the else branch and return an empty string.
         */
        fun toMimeType(): String = when (this) {
            TTML -> "application/ttml+xml"
            SUB_RIP -> "application/x-subrip"
            WEBVTT -> "text/vtt"
            MP4TT -> "application/x-mp4-vtt"
            else -> ""
        }
    }
}
