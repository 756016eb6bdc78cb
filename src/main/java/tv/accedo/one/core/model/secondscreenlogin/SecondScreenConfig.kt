/*
 * Models second-screen login settings for kotlinx serialization; every property has a default, so
 * input lacking any key still decodes.
 */
package tv.accedo.one.core.model.secondscreenlogin

import kotlinx.serialization.Serializable

@Serializable
data class SecondScreenConfig(
    val codeEntry: CodeEntry = CodeEntry(),
    val validation: Validation = Validation(),
    val secondScreen: SecondScreen = SecondScreen()
) {
    /**
     * Each of the three URLs becomes an empty string when absent.
     */
    @Serializable
    data class SecondScreen(
        val qrCodeUrl: String = "",
        val directUrl: String = "",
        val url: String = ""
    )

    @Serializable
    data class Validation(
        val pollingIntervalSeconds: Int = 0,
        val statusUrl: String = ""
    )
}
