/*
 * Holds a type tag, autoplay flag, countdown seconds and nested overlay image strings, each
 * defaulting when absent from decoded input.
 */
package tv.accedo.one.core.model.content

import kotlinx.serialization.Serializable

@Serializable
data class Meta(
    val type: String = UNKNOWN,
    val autoplayFirst: Boolean = false,
    val countdownSeconds: Int = 0,
    val overlay: Overlay = Overlay(),
) {
    @Serializable
    data class Overlay(
        val images: Images = Images(),
    ) {
        @Serializable
        data class Images(
            val thumbnail: String = "",
            val background: String = "",
        )
    }

    /**
     * type is a plain String, so values other than these constants still decode; UNKNOWN is its
     * default.
     */
    companion object Type {
        const val BINGE = "BINGE"
        const val UNKNOWN = "UNKNOWN"
        const val UP_NEXT = "UP_NEXT"
    }
}
