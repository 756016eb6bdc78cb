package app.serialization

import kotlinx.serialization.json.Json

/** The Json instance used to turn actions to and from their JSON form. */
object JsonProvider {
    val json: Json = Json { ignoreUnknownKeys = true }
}
