package tv.accedo.one.core.model.content

import kotlinx.serialization.Serializable
import java.util.UUID

/**
 * languageCode and label must be present when decoding; url may be absent.
 */
@Serializable
data class AudioTrack(
    val languageCode: String,
    val label: String,
    val url: String = "",
) {
    // Generated per instance; left out of equals, hashCode, toString and copy.
    val internalId: String = "internal/" + UUID.randomUUID().toString()
}
