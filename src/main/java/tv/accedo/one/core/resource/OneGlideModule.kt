/*
 * Configures the app's Glide instance so that URL images are fetched through an OkHttp client with
 * its own disk cache. Glide's own disk caching is switched off, and its logging is limited to
 * errors. Glide calls applyOptions and registerComponents while it is being built.
 */
package tv.accedo.one.core.resource

import android.content.Context
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File
import java.io.InputStream

@GlideModule
internal class OneGlideModule : AppGlideModule() {

    /**
     * The cache is read only in registerComponents, so it must be set before Glide is first built.
     * If it is null, a 250 MiB cache in cacheDir/OkHttpGlide is used instead.
     */
    companion object {
        /**
         * The cache instance.
         */
        @JvmField
        var cache: Cache? = null
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        val client = cache ?: Cache(
            File(context.cacheDir, "OkHttpGlide"),
            250L * 1024 * 1024
        )
        // Loads GlideUrl models into an InputStream through OkHttpUrlLoader.
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(OkHttpClient.Builder().cache(client).build()))
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // DiskCacheStrategy.NONE keeps Glide from writing source or decoded data to its own disk
        // cache, which leaves caching of responses to OkHttp.
        builder.setDefaultRequestOptions(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
        builder.setLogLevel(Log.ERROR)
        super.applyOptions(context, builder)
    }
}
