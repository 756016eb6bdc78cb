/*
 * Plain JVM tests, with no Robolectric runner, of filterMoreItems' visibility rules and
 * ConfigRepository.resolveLocale's choice of language.
 */
package tv.accedo.one.app.more

import app.binding.createDictionary
import app.user3.ConfigRepository
import app.util.filterMoreItems
import org.junit.Assert.assertEquals
import org.junit.Test
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.OneActionNavigateInternal
import tv.accedo.one.core.model.components.Condition
import tv.accedo.one.core.model.config.MoreItem
import tv.accedo.one.core.model.config.OneLocales.OneLocale

/** Which More items show, and which language the app picks. */
class MoreRulesTest {

    @Test
    fun accountItemsNeedLoginAndConditionsMustHold() {
        // The only item with an internal navigate action, and the only one that is dropped when
        // logged out but kept when logged in. The condition user.isPremium EQ true fails against
        // isPremium false in both cases, so premium never shows.
        val favourites = MoreItem(key = "fav", action = OneActionNavigateInternal.instance("FAVORITES"))
        val premium = MoreItem(key = "premium", visibility = Condition("user.isPremium", Condition.Operator.EQ, true))
        val about = MoreItem(key = "about")
        val context = BindingContext(createDictionary("user", mapOf("isPremium" to false)))
        val items = listOf(favourites, premium, about)

        assertEquals(listOf("about"), items.filterMoreItems(context, isAccountsEnabled = true, isLoggedIn = false).map { it.key })
        assertEquals(listOf("fav", "about"), items.filterMoreItems(context, isAccountsEnabled = true, isLoggedIn = true).map { it.key })
    }

    @Test
    fun savedLanguageThenDeviceThenFallback() {
        val locales = listOf(OneLocale(code = "de", fallback = true), OneLocale(code = "en_GB"), OneLocale(code = "fr"))
        // The second argument is matched first. fr_FR has no exact entry but resolves to fr, and
        // in the next line en_US resolves to en_GB, so matching falls back to the language part.
        assertEquals("fr", ConfigRepository.resolveLocale(locales, "fr_FR", "en_US"))
        assertEquals("en_GB", ConfigRepository.resolveLocale(locales, "", "en_US"))
        // Neither es nor pt_BR matches any code, so the entry marked fallback = true, de, is
        // chosen.
        assertEquals("de", ConfigRepository.resolveLocale(locales, "es", "pt_BR"))
    }
}
