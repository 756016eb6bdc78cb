/*
 * Builds an OkHttpClient with a disk response cache, adding request logging only in debuggable
 * builds.
 */
package tv.accedo.one.core.resource

import app.util.isDebuggable
import java.io.File
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

internal object HttpClientProvider : () -> OkHttpClient {

    /**
     * Each call builds a new client; 250L * 1024 * 1024 caps the cache under
     * cacheDir/OkHttpResources at 250 MiB.
     */
    override fun invoke() = OkHttpClient.Builder()
        .cache(Cache(File("${ResourceLoader.application.cacheDir}/OkHttpResources"), 250L * 1024 * 1024))
        .apply {
            if (ResourceLoader.application.isDebuggable) {
                addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
            }
        }
        .build()
}
