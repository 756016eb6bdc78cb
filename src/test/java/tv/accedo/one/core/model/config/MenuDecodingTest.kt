/*
 * Decodes a OneMenu with the OneAction serializers module registered. The shared menuJson has two
 * mobile menus, an explicit empty tv list and no tablet key at all. One item has a display, a page
 * action and a visibility rule, and another has an action kind that no class matches.
 */
package tv.accedo.one.core.model.config

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.accedo.one.core.model.OneAction
import tv.accedo.one.core.model.OneActionNavigatePage
import tv.accedo.one.core.model.OneActionUnknown
import tv.accedo.one.core.model.components.Condition

class MenuDecodingTest {
    private val json = Json {
        ignoreUnknownKeys = true
        // Registers the action serializers that an action's kind field selects among.
        serializersModule = OneAction.serializersModule
    }

    private val menuJson = """
        {"mobile":{"menus":[
          {"items":[
            {"id":"home","display":{"type":"ICON_TEXT","title":"menu.home","icon":"house"},
             "action":{"kind":"NAVIGATE_TO_PAGE","parameters":{"pageId":"p-home"}},
             "visibility":{"left":"user.isLoggedIn","operator":"EQ","right":true}},
            {"id":"later","action":{"kind":"SOMETHING_NEW"}}]},
          {"items":[{"id":"more"}]}]},
         "tv":{"menus":[]}}
    """.trimIndent()

    @Test
    fun `each form factor holds its menus and an absent one is empty`() {
        val menu = json.decodeFromString(OneMenu.serializer(), menuJson)
        assertEquals(listOf("home", "later"), menu.mobile.menus[0].items.map { it.id })
        assertEquals("more", menu.mobile.menus[1].items.single().id)
        // menuJson has no tablet key, so tablet falls back to a default with no menus instead of
        // failing.
        assertTrue(menu.tablet.menus.isEmpty())
    }

    @Test
    fun `a menu item reads its display, page action and visibility rule`() {
        val item = json.decodeFromString(OneMenu.serializer(), menuJson).mobile.menus[0].items[0]
        assertEquals(MenuItem.Display.DisplayType.ICON_TEXT, item.display.type)
        assertEquals("p-home", (item.action as OneActionNavigatePage).parameters.pageId)
        // The JSON keys left and right land in the subject and value properties.
        assertEquals(Condition(subject = "user.isLoggedIn", operator = Condition.Operator.EQ, value = true), item.visibility)
    }

    @Test
    fun `an action of an unknown kind decodes as unknown instead of failing`() {
        val item = json.decodeFromString(OneMenu.serializer(), menuJson).mobile.menus[0].items[1]
        // SOMETHING_NEW matches no action class and decodes as OneActionUnknown, so one
        // unrecognised action does not fail the whole menu.
        assertTrue(item.action is OneActionUnknown)
    }

    @Test(expected = SerializationException::class)
    fun `a menu item without an id is refused`() {
        // A display alone is not enough: id has no default, so an item without one makes decoding
        // throw.
        json.decodeFromString(OneMenu.serializer(), """{"mobile":{"menus":[{"items":[{"display":{"title":"x"}}]}]}}""")
    }
}
