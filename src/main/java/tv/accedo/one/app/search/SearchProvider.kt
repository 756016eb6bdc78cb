/*
 * Serves search suggestions to the platform search framework as a read-only content provider.
 * query first reads the stored runtime config and returns null unless search is enabled there. It
 * then matches the URI against buildUriMatcher's patterns and searches the injected repository for
 * the first selection argument. getSearchResults blocks on that call and fills a MatrixCursor
 * through itemToRow, whose values follow the projection's column order; insert, update and delete
 * all throw.
 */
package tv.accedo.one.app.search

import android.app.SearchManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.BaseColumns
import android.webkit.URLUtil
import app.api.ApiResult
import app.user3.ContentRepository
import app.util.appendImageParameters
import app.util.getImageUrl
import app.util.hasEnabledSearch
import dagger.hilt.EntryPoint
import dagger.hilt.EntryPoints
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import kotlin.reflect.typeOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.runBlocking
import secure.storage.KeyValueStorage
import secure.storage.SecureFileStorage
import timber.log.Timber
import tv.accedo.one.app.R
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.config.OneConfigResponse
import tv.accedo.one.core.model.config.S3Config
import tv.accedo.one.core.model.content.ContentItem
import java.util.concurrent.TimeUnit

class SearchProvider : ContentProvider() {

    companion object {
        /**
         * Column order here must match the array order returned by itemToRow, because
         * MatrixCursor.addRow fills the columns by position.
         */
        private val projection: Array<String> = arrayOf(
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_DURATION,
            SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR
        )
    }

    /**
     * Base binding context; itemToRow derives a per-item context from it for each row.
     */
    private var bindingContext: BindingContext = GlobalBindingContext.current
    
    /**
     * Holds a single authority, or an empty string when the provider has no context yet.
     */
    val authorities: Array<String>
        get() = arrayOf(context?.getString(R.string.authority) ?: "")

    /**
     * Returns a list of results matching the query.
     *
     * @param repository The repository instance to be used to execute the search query
     * @param rawQuery User query string.
     * @return Cursor of matching search results.
     */
    private fun getSearchResults(repository: ContentRepository, rawQuery: String): Cursor {
        val cursor = MatrixCursor(projection)
        var i = 0

        // Blocks the calling thread until the repository search finishes on the IO dispatcher.
        runBlocking(Dispatchers.IO) {
            val response = repository.search(rawQuery)
            // Any non-success result leaves the cursor empty rather than failing the query.
            if (response !is ApiResult.Success) return@runBlocking

            for (item in response.data.data) {
                // The running index starts at 0 and becomes each row's _ID column.
                cursor.addRow(itemToRow(item, i++))
            }
        }

        return cursor
    }

    /**
     * Prepares the map the UriMatcher, which is used to match against URI's provided to the
     * [query] method.
     *
     * @return UriMatcher
     */
    private fun buildUriMatcher(): UriMatcher {
        val matcher = UriMatcher(UriMatcher.NO_MATCH)

        // Every pattern, with or without a trailing query segment and with or without the
        // "search/" prefix, maps to the same code that query checks for.
        for (authority in this.authorities) {
            matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, 3)
            matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 3)
            matcher.addURI(authority, "search/" + SearchManager.SUGGEST_URI_PATH_QUERY, 3)
            matcher.addURI(authority, "search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 3)
        }

        return matcher
    }


    /**
     * Entry point used by the [SearchProvider] to retrieve the [ContentRepository]
     * from the application.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface RepositoryProvider {
        /**
         * @return The [ContentRepository] instance.
         */
        val repository: ContentRepository
    }

    /**
     * Nothing is set up here; the repository and config are resolved on each query.
     */
    override fun onCreate(): Boolean {
        return true
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor? {

        val appContext = context?.applicationContext ?: return null
        // Hilt's entry point supplies the repository, because a ContentProvider is not injected
        // directly.
        val repository = EntryPoints.get(appContext, RepositoryProvider::class.java).repository
        if (!runBlocking() {
                val secureFileStorage = SecureFileStorage(appContext)
                // The flow emits the s3Config from the stored config response read under
                // "KEY_CONFIG_RESPONSE".
                val config = flow<S3Config?> {
                    val configResponse = secureFileStorage.read<OneConfigResponse?>(
                        "KEY_CONFIG_RESPONSE", typeOf<OneConfigResponse>()
                    ) as OneConfigResponse
                    emit(configResponse.config.runtime.s3Config)
                }.retryWhen { cause, attempt ->
                    // The config may not be readable yet, so retry a few times before giving up.
                    if ((cause is KeyValueStorage.StorageException || cause is NullPointerException) && attempt < 5) {
                        Timber.i("Reading offline config file failed on attempt #$attempt. Wait a few seconds, and retry.")
                        delay(3000)
                        true
                    } else {
                        // Retries run while attempt is 0 through 4, so there are up to six reads
                        // and up to 15 seconds of delay. Any other error, or a sixth failure,
                        // emits null, which disables search.
                        emit(null)
                        false
                    }
                }.firstOrNull()
                // A missing config, or one without search enabled, makes query return null.
                config != null && config.hasEnabledSearch()
        }) return null

        // Missing or empty selectionArgs give an empty query string.
        val query = selectionArgs?.getOrElse(0) { _ -> "" } ?: ""

        val match = buildUriMatcher().match(uri)

        val cursor: Cursor

        if (3 == match) {
            cursor = getSearchResults(repository, query)
            cursor.setNotificationUri(appContext.contentResolver, uri)
        } else {
            // URIs that match none of the registered patterns are rejected instead of returning an
            // empty cursor.
            throw UnsupportedOperationException("Unknown uri: $uri")
        }

        return cursor
    }

    override fun getType(uri: Uri): String? {
        // Every URI reports the search-suggestion directory MIME type.
        return "vnd.android.cursor.dir/vnd.android.search.suggest"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        throw UnsupportedOperationException()
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        throw UnsupportedOperationException()
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        throw UnsupportedOperationException()
    }

    /**
     * Converts a [ContentItem] into a row for the search cursor.
     *
     * @param item [ContentItem] representation of the item.
     * @param i The index of the item.
     * @return List of values that will be used to make up the cursor row.
     */
    private fun itemToRow(item: ContentItem, i: Int): Array<Any> {
        // Binds this item so that the template and image paths below resolve against it.
        val bindingContext = this.bindingContext.withElement(item)

        // The image falls back from the landscape still to the wide still to the wide poster. A
        // result equal to the path itself counts as unresolved for the first two.
        val type = (bindingContext.getImageUrl("item.images.still.landscape")
            ?.takeUnless { it == "item.images.still.landscape" }
            ?: bindingContext.getImageUrl("item.images.still.wide")
                ?.takeUnless { it == "item.images.still.wide" }
            ?: bindingContext.getImageUrl("item.images.poster.wide"))
            .let {
                // Only http or https URLs are kept for the card image.
                if (URLUtil.isHttpUrl(it) || URLUtil.isHttpsUrl(it)) it else null
            }
            .let {
                try {
                    // Appends 400 by 225 image parameters. Any exception here yields null, which
                    // becomes an empty string.
                    Uri.parse(it).buildUpon().appendImageParameters(400, 225).build().toString()
                } catch (e: Exception) {
                    null
                }
            } ?: ""

        val title = item.title ?: ""

        val description = item.description ?: ""
        val intentData = Uri.Builder()
            .scheme(context?.getString(R.string.one_deep_link))
            .appendEncodedPath(bindingContext.evaluate("details/{{item.subtype}}/{{item.type}}/{{item.id}}"))
            .build().toString()
        // Converts through Int from seconds to milliseconds, so 90 becomes 90000; a missing
        // duration gives 0.
        val duration = item.videoDuration?.let {
            TimeUnit.SECONDS.toMillis(it.toInt().toLong())
        } ?: 0L
        val year = bindingContext.evaluate("{{item.releaseDate}}")
        // Values are in projection order: _ID, title, description, card image, intent data,
        // duration, year.
        return arrayOf(i, title, description, type, intentData, duration, year)
    }
}
