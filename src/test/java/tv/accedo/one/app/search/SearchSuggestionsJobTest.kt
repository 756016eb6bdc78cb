package tv.accedo.one.app.search

import android.app.SearchManager
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import testhost.AppHost
import testhost.shownTexts
import testhost.waitFor
import tv.accedo.one.app.R

/** System search: the manifest's SearchProvider answers a suggestion query with the catalogue's matches. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SearchSuggestionsJobTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.stop()

    @Test
    fun suggestionQueryListsTheMatchingItem() {
        host.serve()
        val activity = host.launch()
        // the start caches the config the provider reads
        waitFor(60) { shownTexts(activity).takeIf { "Mountain Morning" in it } }

        // as the system asks (searchable.xml: the authority, selection " ?" with the typed text)
        val uri = Uri.parse("content://${host.app.getString(R.string.authority)}/${SearchManager.SUGGEST_URI_PATH_QUERY}/ocean")
        host.app.contentResolver.query(uri, null, " ?", arrayOf("ocean"), null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("Ocean Deep", it.getString(it.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)))
            assertEquals("oneapp:/details/VIDEO/ITEM/video-3", it.getString(it.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA)))
            assertEquals(10_000L, it.getLong(it.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_DURATION)))
        }
    }
}
