package tv.accedo.one.core.resource

import Y8.a as await
import o8.A_2
import java.io.File

internal suspend fun prefetchResource(
    url: String,
    file: File
) {
    val request = A_2.a_2()
        .p(url)
        .b()
    val response = ResourceLoader.httpClient.b(request).await()
    // A 304 Not Modified reply writes nothing and keeps the existing file.
    if (response.l() && response.e() != 304) {
        val body = response.a() ?: return
        val inStream = body.a() ?: return
        // Copies when c() is null or the file is missing, and outputStream truncates first.
        if (response.c() == null || !file.exists()) {
            inStream.use { input ->
                file.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        }
    }
}
