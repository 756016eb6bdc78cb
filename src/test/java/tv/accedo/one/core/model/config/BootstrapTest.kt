/*
 * Checks that Bootstrap decoding keeps pathHash and ignores other keys through ignoreUnknownKeys.
 * It also checks that decoding throws when pathHash is absent, which makes it a required field.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class BootstrapTest {
    private val json = Json { ignoreUnknownKeys = true }

    @Test
    fun `the bootstrap answer gives the path hash that the start resolves its api with`() {
        val bootstrap = json.decodeFromString(Bootstrap.serializer(), """{"pathHash":"abc123","other":1}""")
        assertEquals("abc123", bootstrap.pathHash)
    }

    @Test(expected = SerializationException::class)
    fun `a bootstrap answer without a path hash is refused`() {
        json.decodeFromString(Bootstrap.serializer(), """{"other":1}""")
    }
}
