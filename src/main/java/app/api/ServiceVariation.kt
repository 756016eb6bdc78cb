/*
 * Holds the configured org hash, API hash, forced API hash and base URL template, and builds
 * binding contexts from them. The default context always uses the constructor hashes. The saved
 * context reads both hashes from a private SharedPreferences file and falls back to the default
 * context when either is absent or unreadable. saveBootstrap stores the bootstrap's path hash,
 * then installs a global current context that also carries the evaluated apiUrl. getApiHash and
 * getOrgHash read from the saved context, so they reflect the last saved bootstrap.
 */
package app.api

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import app.binding.BindingContexts
import app.logging.Logger
import app.util.resolveKeyPath
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.databinding.GlobalBindingContext
import tv.accedo.one.core.model.config.Bootstrap

class ServiceVariation(
    application: Application,
    private val orgHash: String,
    private val apiHash: String,
    private val apiHashForced: String,
    private val baseUrl: String,
) {
    private val preferences: SharedPreferences =
        application.getSharedPreferences("${application.packageName}:bootstrap", Context.MODE_PRIVATE)
    /**
     * A blank or whitespace-only forced hash counts as not forced.
     */
    private val hasForcedApiHash = apiHashForced.isNotBlank()
    /**
     * Evaluated once, on the first getDefaultApiHash call, against the default context with
     * app.apiHash overridden by the literal "bootstrap".
     */
    private val defaultApiHash = lazy {
        getDefaultContext()
            .withElement(
                BindingContexts.createDictionary(
                    "app",
                    mapOf("apiHash" to "bootstrap"),
                )
            )
            .evaluate(baseUrl)
    }

    fun getBaseUrl() : String{
        return baseUrl
    }

    fun getDefaultApiHash(): String {
        return defaultApiHash.value
    }

    fun getApiHash(): String {
        val context = getSavedContext()
        val apiHashKeyPath = "app.apiHash"
        // Falls back to the constructor apiHash when the saved context has no String at
        // app.apiHash.
        return (context.variables.resolveKeyPath(
            (if (apiHashKeyPath.contains("{{")) context.evaluate(apiHashKeyPath) else apiHashKeyPath).split(".")
        ) as? String) ?: apiHash
    }

    fun getOrgHash(): String {
        val context = getSavedContext()
        val orgHashKeyPath = "app.orgHash"
        return (context.variables.resolveKeyPath(
            (if (orgHashKeyPath.contains("{{")) context.evaluate(orgHashKeyPath) else orgHashKeyPath).split(".")
        ) as? String) ?: orgHash
    }

    fun getSavedContext(): BindingContext {
        return try {
            // Both keys are needed; if only one was saved, the default context is used.
            if (!preferences.contains("orgHash") || !preferences.contains("apiHash")) {
                Logger.i("There is no saved service variation. Fallback to the default: $apiHash")
                getDefaultContext()
            } else {
                // A stored null for either key throws here and is handled by the catch below,
                // which logs it and returns the default context.
                GlobalBindingContext.withElement(
                    BindingContexts.createDictionary(
                        "app",
                        mapOf(
                            "orgHash" to (preferences.getString("orgHash",
                                null) ?: throw Exception("Missing orgHash.")),
                            "apiHash" to (preferences.getString("apiHash",
                                null) ?: throw Exception("Missing apiHash."))
                        ),
                    )
                )
            }
        } catch (e: Exception) {
            Logger.warn("Unexpected error while getting the current service variation. Fallback to default: $apiHash. Reason: ${e.message}")
            getDefaultContext()
        }
    }

    fun getDefaultContext(): BindingContext {
        return GlobalBindingContext.withElement(
            BindingContexts.createDictionary(
                "app",
                mapOf("orgHash" to orgHash, "apiHash" to apiHash),
            )
        )
    }

    fun isForcedApiHash(): Boolean {
        return hasForcedApiHash
    }

    fun applyForcedBootstrap() {
        // Stores the forced hash through the same path as any other bootstrap.
        this.saveBootstrap(Bootstrap(apiHashForced))
    }

    fun saveBootstrap(bootstrap: Bootstrap) {
        // orgHash is always the constructor value; only apiHash comes from the bootstrap. apply()
        // writes to disk in the background, but later reads see the new values at once.
        preferences.edit()
            .putString("orgHash", orgHash)
            .putString("apiHash", bootstrap.pathHash)
            .apply()

        // Built first so that baseUrl is evaluated with the new hashes before apiUrl is added on
        // top.
        var context = GlobalBindingContext.withElement(
            BindingContexts.createDictionary(
                "app",
                mapOf("orgHash" to orgHash, "apiHash" to bootstrap.pathHash)
            )
        )
        GlobalBindingContext.setCurrent(
            context.withElement(
                BindingContexts.createDictionary(
                    "app",
                    mapOf("apiUrl" to context.evaluate(baseUrl))
                )
            )
        )
        Logger.i("Service variation setup has finished: $bootstrap")
    }
}
