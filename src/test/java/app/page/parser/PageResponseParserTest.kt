/*
 * Feeds PageResponseParser one page from the server's pages.json, wrapped together with the
 * templates all pages share. It then checks the parsed containers, their feed URL, their slider
 * template and item rule, and the mobile page template, and expects truncated JSON to throw.
 */
package app.page.parser

import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import com.fasterxml.jackson.core.JsonProcessingException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.accedo.one.core.model.components.data.SliderComponent
import tv.accedo.one.core.model.components.layout.GroupComponent

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PageResponseParserTest {
    private val parser = PageResponseParser(RuntimeEnvironment.getApplication())

    /** The page as the stand-in serves it: the page and the templates all pages share. */
    private fun page(id: String): String {
        // The resource is read from the test classpath, and the !! makes a missing file fail here
        // rather than inside the parser.
        val pages = Json.parseToJsonElement(javaClass.getResource("/stub-server/pages.json")!!.readText()) as JsonObject
        // The wrapper object has exactly two keys, "page" and "templates", which is the shape
        // parsePageResponse is given.
        return JsonObject(mapOf("page" to (pages.getValue("pages") as JsonObject).getValue(id), "templates" to pages.getValue("templates"))).toString()
    }

    @Test
    fun theHomePageGetsItsContainersWithTheTemplatesOfThisDeviceCategory() {
        val response = parser.parsePageResponse(page("HOME"))
        val containers = response.pageComponent.containerCollections.single().containers
        assertEquals(listOf("rail-movies", "rail-series", "rail-live"), containers.map { it.id })
        val movies = containers.first()
        // The feed keeps its {{base}} placeholder unexpanded after parsing.
        assertEquals("{{base}}/catalog/collection/movies", movies.data.feed)
        assertTrue(movies.containerTemplate!!.component is SliderComponent)
        val rule = movies.containerTemplate!!.itemTemplateRules.single()
        assertEquals("poster", rule.itemTemplate.id)
        // the containers follow each other down the page
        assertTrue(response.pageComponent.pageTemplates.template.getValue("mobile").component is GroupComponent)
    }

    @Test(expected = JsonProcessingException::class)
    fun aMalformedPageIsNotParsed() {
        // The input ends before its closing braces, so Jackson reports a JsonProcessingException.
        parser.parsePageResponse("{\"page\": {\"key\": \"home\"")
    }
}
