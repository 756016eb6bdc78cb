package tv.accedo.one.core.resource

import app.util.isDebuggable
import java.io.File
import o8.c_2
import o8.z_2
import okhttp3.logging.HttpLoggingInterceptor

internal object HttpClientProvider : () -> z_2 {

    /**
     * Every call builds a new instance with a size of 250 MiB.
     */
    override fun invoke() = z_2.a_2()
        .c(c_2(File("${ResourceLoader.application.cacheDir}/OkHttpResources"), 250L * 1024 * 1024))
        .apply {
            // Logs BASIC request lines only in debuggable builds.
            if (ResourceLoader.application.isDebuggable()) {
                a(HttpLoggingInterceptor().e(HttpLoggingInterceptor.Level.BASIC))
            }
        }
        .b()
}
