/*
 * Builds Retrofit service implementations that resolve a base URL template twice: once against the
 * default binding context when the service is built, and again against the saved context on every
 * request. The request URL is then rewritten by swapping the first prefix for the second. A
 * lock-guarded companion map caches each evaluated template per org/api hash pair, so requests
 * after the first skip re-evaluation.
 */
package app.api

import app.util.resolveKeyPath
import okhttp3.OkHttpClient
import retrofit2.Converter
import retrofit2.Retrofit
import tv.accedo.one.core.databinding.BindingContext

class ServiceFactory(
    val converterFactory: Converter.Factory,
    val serviceVariationFactory: ServiceVariation,
    val okHttpClient: OkHttpClient,
) {
    fun <T> createService(serviceClass: Class<T>): T =
        buildService(serviceClass, okHttpClient, serviceVariationFactory.getBaseUrl())

    /**
     * Same as the one-argument overload, but calls go through the given client instead of the
     * injected one.
     */
    fun <T> createService(serviceClass: Class<T>, okHttpClient: OkHttpClient): T =
        buildService(serviceClass, okHttpClient, serviceVariationFactory.getBaseUrl())

    fun <T> buildService(
        serviceClass: Class<T>,
        okHttpClient: OkHttpClient,
        baseUrl: String
    ): T {
        // Resolve the base URL with the default bootstrap.
        val resolvedBaseUrl = resolveBaseUrl(serviceVariationFactory.getDefaultContext(), baseUrl)
        // Retrofit needs a fixed base URL at build time, so the default-context result is used
        // here and replaced per request in the call factory below.
        return Retrofit.Builder()
            .baseUrl(withTrailingSlash(resolvedBaseUrl))
            .addConverterFactory(converterFactory)
            .callFactory { request ->
                // Swap the default base URL in the request for the one of the saved bootstrap.
                val newBaseUrl =
                    resolveBaseUrl(serviceVariationFactory.getSavedContext(), baseUrl)
                // The unslashed resolved URL is used, so it still matches the prefix when a slash
                // was appended; if it does not occur in the URL, the URL is left unchanged.
                val newUrl = request.url.toString().replace(resolvedBaseUrl, newBaseUrl)
                okHttpClient.newCall(request.newBuilder().url(newUrl).build())
            }
            .build().create(serviceClass)
    }

    companion object {
        /**
         * The outer key is "orgHash/apiHash", the inner key is the unevaluated base URL template,
         * and the value is its evaluated result; nothing here removes entries.
         */
        val resolvedBaseUrls = HashMap<String, HashMap<String, String>>()
    }

    fun resolveBaseUrl(context: BindingContext, baseUrl: String): String {
        val orgKeyPath = "app.orgHash"
        // A missing or non-String value at app.orgHash becomes an empty hash, so such contexts
        // share cache entries.
        val orgHash =
            (context.variables.resolveKeyPath(
                (if (orgKeyPath.contains("{{")) context.evaluate(orgKeyPath) else orgKeyPath).split(".")
            ) as? String) ?: ""
        val apiHashKeyPath = "app.apiHash"
        val apiHash =
            (context.variables.resolveKeyPath(
                (if (apiHashKeyPath.contains("{{")) context.evaluate(apiHashKeyPath) else apiHashKeyPath).split(".")
            )) as? String ?: ""
        // For orgHash "o1" and apiHash "a1", the key is "o1/a1".
        val cacheKey = "$orgHash/$apiHash"

        // The map is shared by every factory and by request threads, so lookup and insertion
        // happen under one lock; evaluation on a miss also runs inside it.
        return synchronized(resolvedBaseUrls) {
            resolvedBaseUrls.getOrDefault(cacheKey, HashMap())[baseUrl]
                ?: context.evaluate(baseUrl).also {
                    // getOrDefault returns a detached map when the key is absent, so it must be
                    // stored back for the new entry to persist.
                    resolvedBaseUrls[cacheKey] = resolvedBaseUrls.getOrDefault(cacheKey, HashMap())
                        .apply { put(baseUrl, it) }
                }
        }
    }
    private fun withTrailingSlash(url: String): String {
        return if (!url.endsWith("/")) "$url/" else url
    }

}
