package tv.accedo.one.core.resource

import okhttp3.Request
import java.io.File

internal suspend fun prefetchResource(
    url: String,
    file: File
) {
    val request = Request.Builder()
        .url(url)
        .build()
    val response = ResourceLoader.httpClient.newCall(request).await()
    // A 304 Not Modified reply writes nothing and keeps the existing file.
    if (response.isSuccessful && response.code != 304) {
        val body = response.body ?: return
        val inStream = body.byteStream()
        // Copies when cacheResponse is null or the file is missing, and outputStream truncates first.
        if (response.cacheResponse == null || !file.exists()) {
            inStream.use { input ->
                file.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        }
    }
}
