/*
 * Runs the user repository against the local server after signing in, and checks that each
 * successful favourite call shows up in the user store's favoriteItemIds, both when adding and
 * when removing.
 */
package app.user

import android.app.Application
import app.api.ApiResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import testhost.AppHost
import testhost.Repositories

/** Adding a favourite stores it on the server and in the user's ids; removing takes it out of both. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FavouriteToggleTest {
    private val host = AppHost().apply { serve() }

    @After
    fun tearDown() = host.stop()

    @Test
    fun addThenRemoveFavourite() = runBlocking {
        val repos = Repositories(host.app)
        val users = repos.users
        val store = repos.userDataStore
        // The favourites calls come after login so they run as the signed-in user.
        repos.login()

        assertTrue(users.addFavorite("video-1", "movie") is ApiResult.Success)
        assertTrue("video-1" in store.getUserData().favoriteItemIds)
        assertTrue(users.removeFavorite("video-1", "movie") is ApiResult.Success)
        assertEquals(false, "video-1" in store.getUserData().favoriteItemIds)
    }
}
