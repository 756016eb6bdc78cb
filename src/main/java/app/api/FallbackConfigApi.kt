/*
 * Serves the app config from a bundled raw JSON resource, decoded with the page parser's Json
 * instance. Every other ConfigApi call is forwarded unchanged to configService through Kotlin
 * interface delegation.
 */
package app.api

import android.app.Application
import app.page.parser.PageParser
import app.util.readRawResourceText
import kotlinx.serialization.json.JsonObject
import tv.accedo.one.core.model.config.Bootstrap
import tv.accedo.one.core.model.config.OneConfigResponse
import tv.accedo.one.core.model.config.OneLocales
import tv.accedo.one.core.model.config.OneMenu
import tv.accedo.one.core.model.config.OneTranslations

internal class FallbackConfigApi(
    private val application: Application,
    private val oneParser: PageParser,
    private val configService: ConfigApi,
    private val coreJsonResId: Int,
) : ConfigApi by configService {
    // The config is read from a bundled raw resource instead of the network.
    override suspend fun getConfig(formFactors: String): OneConfigResponse {
        // The resource is read and decoded on each call. A decoding error is thrown to the caller
        // rather than wrapped in an ApiResult.
        return oneParser.json.decodeFromString(
            OneConfigResponse.serializer(),
            application.readRawResourceText(coreJsonResId),
        )
    }
}
