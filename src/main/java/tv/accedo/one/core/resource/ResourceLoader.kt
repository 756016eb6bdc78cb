package tv.accedo.one.core.resource

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.widget.ImageView
import app.logging.Logger
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import tv.accedo.one.core.model.components.GradientDirection
import tv.accedo.one.core.model.components.ImageGradient

/**
 * Loads images into views with Glide and keeps prefetched resources (offline images, subtitles)
 * as files named by their key in the resources folder. A key that names a prefetched file loads
 * that file; any other key is taken as a URL.
 */
object ResourceLoader {

    /**
     * Images that belong to the app rather than to content; each is the prefetched resource of
     * that name.
     */
    enum class AppImage(val fileName: String) {
        APP_LOGO("app_logo"),
    }

    lateinit var application: Application
        private set

    val httpClient: OkHttpClient by lazy(HttpClientProvider)

    private val resourcesDir: String by lazy(ResourcesDirProvider)

    fun init(application: Application) {
        this.application = application
        File(resourcesDir).mkdirs()
    }

    fun resourceFile(name: String): File = File(resourcesDir, name)

    /**
     * Downloads url into the resource file called name. Gives the file, or null when the download
     * failed and no earlier copy exists.
     */
    suspend fun fetchFile(name: String, url: String): File? = withContext(Dispatchers.IO) {
        val file = CacheFileProvider(name)()
        try {
            prefetchResource(url, file)
        } catch (e: Exception) {
            Logger.warn("Failed to prefetch resource '$name' from '$url'.")
        }
        if (file.exists()) file else null
    }

    suspend fun deletePrefetchedResource(name: String): Boolean = withContext(Dispatchers.IO) {
        tv.accedo.one.core.resource.deletePrefetchedResource(name)
    }

    /**
     * Loads the image at url (or the prefetched file of that key) into view, with the gradients
     * laid over it. placeholder shows while loading; crop fills the view, circular crops to a
     * circle. onSuccess and onError run when the load ends.
     */
    fun loadImage(
        view: ImageView,
        url: String?,
        gradients: List<ImageGradient> = emptyList(),
        crop: Boolean = false,
        placeholder: Drawable? = PlaceholderColorProvider(),
        circular: Boolean = false,
        onSuccess: (() -> Unit)? = null,
        onError: (() -> Unit)? = null,
    ) {
        if (url.isNullOrBlank()) {
            view.foreground = null
            cancelImageLoad(view, placeholder)
            (onError ?: NoOpAction)()
            return
        }
        view.foreground = if (gradients.isEmpty()) null else gradientLayers(gradients)
        var options = RequestOptions().placeholder(placeholder)
        if (crop) options = options.centerCrop()
        if (circular) options = options.circleCrop()
        request(view, model(url))
            .apply(options)
            .listener(ImageLoadListener(view, onError ?: NoOpAction, view, onSuccess ?: NoOpAction).forDrawables())
            .into(TargetFactory(view)())
    }

    fun ImageView.loadImage(
        url: String?,
        placeholder: Drawable? = PlaceholderColorProvider(),
        circular: Boolean = false,
        onSuccess: (() -> Unit)? = null,
        onError: (() -> Unit)? = null,
    ) = loadImage(this, url, placeholder = placeholder, circular = circular, onSuccess = onSuccess, onError = onError)

    /**
     * Loads one of the app's own images; width and height (dp) bound its size when given.
     */
    fun loadAppImage(imageView: ImageView, appImage: AppImage, width: Int? = null, height: Int? = null) {
        val density = imageView.resources.displayMetrics.density
        var options = RequestOptions().fitCenter()
        if (width != null && height != null) {
            options = options.override((width * density).toInt(), (height * density).toInt())
        }
        request(imageView, resourceFile(appImage.fileName))
            .apply(options)
            .listener(ImageLoadListener(imageView, NoOpAction, imageView, NoOpAction).forDrawables())
            .into(TargetFactory(imageView)())
    }

    @JvmName("loadAppImageInto")
    fun ImageView.loadAppImage(appImage: AppImage, width: Int? = null, height: Int? = null) =
        loadAppImage(this, appImage, width, height)

    /**
     * Stops a pending load of view and shows placeholder instead.
     */
    fun cancelImageLoad(view: ImageView, placeholder: Drawable? = null) {
        Glide.with(view).clear(TargetFactory(view)())
        view.setImageDrawable(placeholder)
    }

    /**
     * Gives the image at resourceId (a URL or a prefetched key) as a bitmap of width x height
     * pixels, or null when it can't be had.
     */
    suspend fun loadResource(resourceId: String, width: Int, height: Int): Bitmap? =
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { continuation ->
                val target = BitmapContinuationTarget(continuation)
                Glide.with(application)
                    .asBitmap()
                    .load(model(resourceId))
                    .override(width, height)
                    .listener(object : com.bumptech.glide.request.RequestListener<Bitmap> {
                        override fun onLoadFailed(
                            e: com.bumptech.glide.load.engine.GlideException?,
                            model: Any?,
                            target: com.bumptech.glide.request.target.Target<Bitmap>,
                            isFirstResource: Boolean,
                        ): Boolean {
                            if (continuation.isActive) continuation.resumeWith(Result.success(null))
                            return true
                        }

                        override fun onResourceReady(
                            resource: Bitmap,
                            model: Any,
                            target: com.bumptech.glide.request.target.Target<Bitmap>?,
                            dataSource: com.bumptech.glide.load.DataSource,
                            isFirstResource: Boolean,
                        ): Boolean = false
                    })
                    .into(target)
                continuation.invokeOnCancellation { Glide.with(application).clear(target) }
            }
        }

    private fun model(key: String): Any = resourceFile(key).takeIf { it.isFile } ?: key

    private fun request(view: ImageView, model: Any): RequestBuilder<Drawable> = Glide.with(view).load(model)

    @Suppress("UNCHECKED_CAST")
    private fun ImageLoadListener.forDrawables() = this as RequestListener<Drawable>

    private fun gradientLayers(gradients: List<ImageGradient>): Drawable = LayerDrawable(
        gradients.map { gradient ->
            val start = try {
                Color.parseColor(gradient.color)
            } catch (e: IllegalArgumentException) {
                Color.TRANSPARENT
            }
            val orientation = when (gradient.direction) {
                GradientDirection.UP -> GradientDrawable.Orientation.BOTTOM_TOP
                GradientDirection.DOWN -> GradientDrawable.Orientation.TOP_BOTTOM
                GradientDirection.LEFT -> GradientDrawable.Orientation.RIGHT_LEFT
                GradientDirection.RIGHT -> GradientDrawable.Orientation.LEFT_RIGHT
            }
            val end = start and 0x00FFFFFF
            // size is the share of the image the gradient covers from its start edge; offsets
            // need API 29, below it the gradient spans the whole image.
            if (gradient.size > 0f && gradient.size < 1f && Build.VERSION.SDK_INT >= 29) {
                GradientDrawable().apply {
                    this.orientation = orientation
                    setColors(intArrayOf(start, end, end), floatArrayOf(0f, gradient.size, 1f))
                }
            } else {
                GradientDrawable(orientation, intArrayOf(start, end))
            }
        }.toTypedArray(),
    )
}
