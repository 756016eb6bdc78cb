/*
 * Extensions on BindingContext that merge dictionaries into its variables map and read typed
 * values from it by dotted key paths. deepMerge is the shared core: mergeContext, mergeElement and
 * addWatchProgress all use it to combine nested maps, and the later map's values win. The getters
 * resolve a path with resolveKeyPath, and several pass paths containing "{{" through tr first.
 * When lookup or parsing fails they fall back to an empty string, false, 0, the path itself or
 * null.
 */
package app.util

import android.graphics.Color
import app.binding.DictionaryException
import app.binding.DictionaryNode
import app.binding.RootDictionary
import app.user2.UserDataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.logging.Logger
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.config.Theme
import tv.accedo.one.core.model.content.ContentItem

/**
 * Merges two context dictionaries. If they had some nested values with the same keys, we merge those
 * using the deepMerge function.
 */
fun BindingContext.mergeContext(bindingContext: BindingContext?): BindingContext {
    // A null context leaves this one unchanged.
    if (bindingContext != null) {
        val merged = deepMerge(variables, bindingContext.variables)

        // variables is refilled in place, so anyone holding the map sees the result. deepMerge
        // returns either a copy or the other context's map, so clearing first loses nothing.
        variables.clear()
        @Suppress("UNCHECKED_CAST")
        variables.putAll(merged as Map<String, Any>)
    }

    return this
}

//  Merges an element into the current context, either by adding it directly to the context if it does not yet exist, or by deepMerging the fields if it does.
fun BindingContext.mergeElement(element: RootDictionary?): BindingContext {
    if (element != null) {
        val existingContentItem = variables[element.rootKey] as? Map<String, Any?>
        val contentItem = element.dictionary as? Map<String, Any?>

        // A field-level merge happens only when both sides are maps, e.g. {"a":1,"b":{"x":1}}
        // merged with {"b":{"y":2}} gives {"a":1,"b":{"x":1,"y":2}}. Otherwise the new dictionary
        // replaces the entry.
        if (existingContentItem != null && contentItem != null) {
            val merged = deepMerge(existingContentItem, contentItem)
            this.variables[element.rootKey] = merged
        } else {
            this.variables[element.rootKey] = element.dictionary
        }
    }

    return this
}

//  Adds the stored watch progress to a copy of the root "item" in the BindingContext and binds that copy.
//  The progress is matched by id
suspend fun BindingContext.addWatchProgress(userDataStore: UserDataStore): BindingContext {
    // A missing item, or one that is not a ContentItem, falls back to an empty ContentItem, whose
    // id is then used for the lookup.
    val contentItem: ContentItem = this.variables["item"] as? ContentItem ?: ContentItem()
    // Without stored progress the context is returned unchanged.
    val progress = userDataStore.getPlaybackProgress(contentItem.id) ?: return this
    return withContext(Dispatchers.Default) {
        // Progress is nested under video.watched.progress and merged with any existing watched
        // fields. If the item has no video map, it is bound without progress.
        val wip = ContentItem(contentItem)
        (wip["video"] as? Map<String, Any?>)?.let {
            wip["video"] = deepMerge(it, mapOf(
                "watched" to mapOf(
                    "progress" to mapOf(
                        "percentage" to progress.percentage,
                        "seconds" to progress.seconds,
                        "finished" to progress.finished
                    )
                )
            ))
        }

        Logger.debug("BindingContext updated by watchProgress, id: ${contentItem.id}, percentage: ${progress.percentage}")
        // The labelled this targets the BindingContext receiver, not the CoroutineScope of
        // withContext.
        this@addWatchProgress.withElement(wip)
    }
}

// Recursively merges target into source: nested maps under the same key are merged, other values from target win.
fun deepMerge(source: Map<String, Any?>, target: Map<String, Any?>): Map<String, Any?> = when {
    // Because the check repeats at every recursion level, nested nodes under a shared key are also
    // swapped whole.
    source is DictionaryNode || target is DictionaryNode -> target //if it is a node, avoid deepMerge and return the target.
    else -> {
        val original = source.toMutableMap()
        target.toMutableMap().let {
            // Only target keys are visited, so source keys absent from target keep their copied
            // values.
            for ((key, value) in it) {
                val originalSub = source[key] as? Map<String, Any?>
                val overrideSub = target[key] as? Map<String, Any?>
                // Example: source {"a":{"x":1,"y":2},"b":1} and target {"a":{"y":3},"b":null} give
                // {"a":{"x":1,"y":3},"b":null}. A null in target overwrites.
                original[key] = if (originalSub == null || overrideSub == null)
                    value
                else
                    deepMerge(originalSub, overrideSub)
            }
        }
        original
    }
}

/**
 * A missing path or a non-Boolean value counts as logged out.
 */
internal fun BindingContext.isUserLoggedIn() =
    (variables.resolveKeyPath("user.isLoggedIn".split(".")) as? Boolean) ?: false

/**
 * The platform getters return an empty string when the path is missing or not a string.
 */
internal fun BindingContext.getPlatformOs() =
    variables.resolveKeyPath("platform.os".split(".")) as? String ?: ""

internal fun BindingContext.getPlatformOsVersion() =
    variables.resolveKeyPath("platform.osVersion".split(".")) as? String ?: ""

internal fun BindingContext.getPlatformMake() =
    variables.resolveKeyPath("platform.make".split(".")) as? String ?: ""

internal fun BindingContext.getPlatformModel() =
    variables.resolveKeyPath("platform.model".split(".")) as? String ?: ""

/**
 * These properties fall back to an empty map or a default Theme when the entry is absent or of
 * another type.
 */
internal val BindingContext.user: Map<*, *>
    get() = (this.variables["user"] as? Map<*, *>) ?: emptyMap<String, Any?>()

internal val BindingContext.theme: Theme
    get() = (this.variables["theme"] as? Theme) ?: Theme()

/**
 * The cast is unchecked for the map's key and value types.
 */
internal val BindingContext.colorMap: Map<String, Int>
    get() = (this.variables["colorMap"] as? Map<String, Int>) ?: emptyMap()

internal fun BindingContext.getColorFromKeyPath(keyPath: String): Int {
    // Stays 0 on any failure, which as a color int is fully transparent.
    var colorInt = 0

    try {
        // A path containing "{{" is passed through tr first, and the result is split on dots.
        val actualKeyPath = if (keyPath.contains("{{")) tr(keyPath) else keyPath
        val color = variables.resolveKeyPath(actualKeyPath.split(".")) as? String ?: throw DictionaryException("KeyPath lookup for path '$keyPath' has failed.")
        // parseColor throws IllegalArgumentException on unrecognized strings, which the catch
        // turns into the 0 result.
        colorInt = Color.parseColor(color)
    } catch (ex: Exception) {
        Logger.warn("KeyPath lookup for path '$keyPath' has failed during color parsing.")
    }

    return colorInt
}

/**
 * The first attempt treats the path as an image list and returns the first entry's url. An empty
 * list, an entry without a url, or a non-map entry falls through to the second attempt.
 */
internal fun BindingContext.getImageUrl(keyPath: String): String {
    try {
        val translatedKeyPath = if (keyPath.contains("{{")) tr(keyPath) else keyPath
        val images = variables.resolveKeyPath(translatedKeyPath.split(".")) as? List<*>
            ?: throw DictionaryException("KeyPath lookup for path '$keyPath' has failed.")
        (images.firstOrNull() as Map<*, *>?)
            ?.let {
                it["url"] as String?
            }?.let {
                return it
            }
    } catch (ex: Exception) {
        // Not an image list, fall back to resolving the path as a plain string
    }

    // The second attempt requires the path to resolve straight to a string. On failure the
    // untranslated keyPath itself is returned, not an empty string.
    return try {
        val translatedKeyPath = if (keyPath.contains("{{")) tr(keyPath) else keyPath
        variables.resolveKeyPath(translatedKeyPath.split(".")) as? String ?: throw DictionaryException("KeyPath lookup for path '$keyPath' has failed.")
    } catch (ex: Exception) {
        Logger.warn("KeyPath lookup for path '$keyPath' has failed.")
        keyPath
    }
}

/**
 * Returns null quietly when the list is empty or its first entry has no blurhash, and null with a
 * warning when the path does not resolve to a list.
 */
internal fun BindingContext.getBlurhash(keyPath: String): String? {
    return try {
        val actualKeyPath = if (keyPath.contains("{{")) tr(keyPath) else keyPath
        val images = variables.resolveKeyPath(actualKeyPath.split(".")) as? List<*>
            ?: throw DictionaryException("KeyPath lookup for path '$keyPath' has failed.")
        (images.firstOrNull() as Map<*, *>?)
            ?.let {
                it["blurhash"] as String?
            }
    } catch (ex: Exception) {
        Logger.warn("KeyPath lookup for path '$keyPath' has failed for blurhash string.")
        null
    }
}
