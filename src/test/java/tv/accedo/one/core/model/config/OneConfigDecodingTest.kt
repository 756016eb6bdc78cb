/*
 * Decodes the bundled config.json resource with the page parser's default Json. It then checks the
 * runtime S3 config's app status, the visibility rule of the "restore" entry under more, and the
 * page mapped to PAGE_HOME.
 */
package tv.accedo.one.core.model.config

import app.page.parser.PageResponseParser
import org.junit.Assert.assertEquals
import org.junit.Test
import tv.accedo.one.core.model.components.Condition

/**
 * The whole app config the stand-in backend serves (stub-server/config.json).
 */
class OneConfigDecodingTest {
    private val config = PageResponseParser.DEFAULT_JSON.decodeFromString(
        OneConfig.serializer(),
        javaClass.getResource("/stub-server/config.json")!!.readText(),
    )

    @Test
    fun theRuntimeLegacyJsonDecodesAsTheS3Config() {
        val s3Config = config.runtime.s3Config
        assertEquals(AppState.Status.ACTIVE, s3Config.app.status)
        // items + it puts each more group after its own items, so "restore" is found whether it is
        // a group or a nested item.
        val restore = s3Config.more.flatMap { it.items + it }.first { it.key == "restore" }
        assertEquals(Condition("user.isLoggedIn", Condition.Operator.EQ, true), restore.visibility)
        assertEquals("HOME", config.pages[OneConfig.PAGE_HOME])
    }
}
