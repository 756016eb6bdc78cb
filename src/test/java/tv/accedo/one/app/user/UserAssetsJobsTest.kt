package tv.accedo.one.app.user

import android.app.Application
import android.os.Looper
import app.api.ApiResult
import app.user.UserAssetsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testhost.AppHost
import testhost.Repositories

/** The favourites screen's page comes from the config's FAVORITES page, and its feed lists the user's favourites. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UserAssetsJobsTest {
    private val host = AppHost().apply { serve() }

    @After
    fun tearDown() = host.stop()

    @Test
    fun `the favourites page lists the user's favourite`() = runBlocking {
        val repos = Repositories(host.app)
        val config = repos.config
        assertTrue(config.refreshBootstrapWithRetry() is ApiResult.Success)
        assertTrue(config.refreshConfigWithRetry() is ApiResult.Success)
        repos.login()
        assertTrue(repos.users.addFavorite("video-1", "movie") is ApiResult.Success)

        val model = UserAssetsViewModel(host.app, config, repos.dynamicUi, repos.parser)
        model.getPage(UserAssetsType.FAVORITES).join()
        val end = System.currentTimeMillis() + 10_000
        while (model.page.value == null && model.errors.value == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val feed = model.page.value!!.data.pageComponent.containerCollections.single().containers.single().data.feed
        assertTrue(feed, feed.endsWith("/user/favorites"))
        val items = (repos.content.fetchFeed(feed) as ApiResult.Success).data.data
        assertEquals(listOf("video-1"), items.map { it.id })
    }
}
