package tv.accedo.one.core.resource

import F1.a_2
import android.content.Context
import android.util.Log
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import o8.c_2
import o8.z_2
import w1.h_2
import java.io.File
import java.io.InputStream

@GlideModule
internal class OneGlideModule : a_2() {

    /**
     * While cache is null, every registration builds its own instance in the OkHttpGlide
     * directory.
     */
    companion object {
        /**
         * The cache instance.
         */
        @JvmField
        var cache: c_2? = null
    }

    override fun a(context: Context, glide: Glide, registry: Registry) {
        // The size argument is 250 * 1024 * 1024 = 262,144,000 bytes.
        val client = cache ?: c_2(
            File(context.cacheDir, "OkHttpGlide"),
            250L * 1024 * 1024
        )
        // Loads h_2 models into an InputStream through OkHttpUrlLoader.
        registry.r(h_2::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(z_2.a_2().c(client).b()))
    }

    override fun b(context: Context, builder: GlideBuilder) {
        builder.setDefaultRequestOptions(RequestOptions().diskCacheStrategy(DiskCacheStrategy.b))
        // Only Log.ERROR messages are logged.
        builder.setLogLevel(Log.ERROR)
        super.b(context, builder)
    }
}
