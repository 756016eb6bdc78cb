package stub.server

import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The data files (stubs/server/data/\*.json): read from the test class path (folder "stub-server") or, when
 * [dir] is given, from that folder. `{{base}}` in them stands for the API base (http://host:port/org/api) and
 * `{{host}}` for http://host:port; both are filled in per request.
 */
class StubData(private val dir: File? = null) {
    private val cache = HashMap<String, String>()

    fun text(name: String): String = synchronized(cache) {
        cache.getOrPut(name) {
            dir?.let { File(it, name).readText() }
                ?: StubData::class.java.getResource("/stub-server/$name")?.readText()
                ?: File("stubs/server/data", name).takeIf { it.isFile }?.readText()
                ?: error("stub server: no data file $name")
        }
    }

    fun json(name: String, base: String = "", host: String = ""): JsonObject =
        Json.parseToJsonElement(text(name).replace("{{base}}", base).replace("{{host}}", host)).jsonObject
}

internal fun JsonElement?.obj(): JsonObject? = this as? JsonObject
internal fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content
internal fun JsonObject.str(key: String): String? = this[key].str()
internal fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull
internal fun JsonObject.strings(key: String): List<String> =
    (this[key] as? JsonArray)?.mapNotNull { it.str() } ?: emptyList()
internal fun JsonObject.with(vararg pairs: Pair<String, JsonElement?>): JsonObject =
    JsonObject(LinkedHashMap(this).apply { pairs.forEach { (k, v) -> if (v == null) remove(k) else put(k, v) } })
internal fun json(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to json(it.value) })
    is Iterable<*> -> JsonArray(value.map { json(it) })
    else -> JsonPrimitive(value.toString())
}
internal fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(linkedMapOf(*pairs).mapValues { json(it.value) })

/** UTC date strings in the form the app parses ("yyyy-MM-dd'T'HH:mm:ss'Z'"). */
internal fun utc(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(millis)

/** One page of [all]: pages count from 1. */
internal fun paged(all: List<JsonObject>, page: Int, pageSize: Int): Pair<List<JsonObject>, JsonObject> {
    val size = pageSize.coerceIn(1, 500)
    val from = ((page.coerceAtLeast(1) - 1) * size).coerceAtMost(all.size)
    val to = (from + size).coerceAtMost(all.size)
    return all.subList(from, to) to obj("hasMore" to (to < all.size), "page" to page.coerceAtLeast(1), "pageSize" to size, "total" to all.size)
}

/**
 * The catalogue of catalog.json. Items keep their data-file form; [present] adds what the server owns
 * (image, playback, download and next URLs, the caller's watch progress) and drops the keys only the server
 * reads (itemIds, downloadable, forbiddenReason, programs, programMinutes). Live programmes are made from each
 * channel's "programs" list in slots of "programMinutes", aligned to the epoch, so every day has a schedule;
 * their ids are "<channelId>~<startEpochSeconds>".
 */
class StubCatalog(data: JsonObject) {
    val items: Map<String, JsonObject> =
        data["items"]!!.jsonArray.map { it.jsonObject }.associateByTo(LinkedHashMap()) { it.str("id")!! }

    private val internalKeys = setOf("itemIds", "downloadable", "forbiddenReason", "programs", "programMinutes")

    fun find(id: String): JsonObject? = items[id] ?: program(id)

    fun children(id: String): List<JsonObject>? = items[id]?.let { item -> item.strings("itemIds").mapNotNull { find(it) } }

    fun channels(): List<JsonObject> = items.values.filter { it.str("subtype") == "LIVE_CHANNEL" }

    fun isPlayable(item: JsonObject) = item["video"] != null || item.str("subtype") == "LIVE_PROGRAM"

    fun duration(item: JsonObject): Int = item["video"].obj()?.int("duration")
        ?: item["schedule"].obj()?.let { s -> ((s["endsAtEpoch"]?.jsonPrimitive?.content?.toLong() ?: 0) - (s["startsAtEpoch"]?.jsonPrimitive?.content?.toLong() ?: 0)).toInt() }
        ?: 0

    /** The end marker of a video (where its credits start, one second before its end); from there it counts as watched. */
    fun end(item: JsonObject): Int = (duration(item) - 1).coerceAtLeast(0)

    /** The item that follows [id]: the next episode of its season, or nothing. */
    fun next(id: String): JsonObject? {
        val item = items[id] ?: return null
        if (item.str("subtype") != "TV_SHOW_EPISODE") return null
        val season = item["tvShowSeason"].obj()?.str("id") ?: return null
        val episodes = items[season]?.strings("itemIds") ?: return null
        return episodes.getOrNull(episodes.indexOf(id) + 1)?.let { items[it] }
    }

    /** The items after [id] for up-next / binge lists: the rest of its season, else the other videos. */
    fun following(id: String): Pair<String, List<JsonObject>> {
        val item = find(id) ?: return "UNKNOWN" to emptyList()
        val season = item["tvShowSeason"].obj()?.str("id")
        if (season != null) {
            val episodes = items[season]?.strings("itemIds") ?: emptyList()
            return "BINGE" to episodes.drop(episodes.indexOf(id) + 1).mapNotNull { items[it] }
        }
        return "UP_NEXT" to items.values.filter { it.str("subtype") == "VIDEO" && it.str("id") != id }
    }

    fun search(query: String): List<JsonObject> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return emptyList()
        return items.values.filter { item ->
            item.str("subtype") in setOf("VIDEO", "TV_SHOW", "TV_SHOW_EPISODE", "LIVE_CHANNEL") &&
                listOfNotNull(item.str("title"), item.str("description")).any { it.lowercase().contains(q) }
        }
    }

    /** Programmes of a channel that overlap [fromMillis, untilMillis). */
    fun schedule(channelId: String, fromMillis: Long, untilMillis: Long): List<JsonObject>? {
        val channel = items[channelId]?.takeIf { it.str("subtype") == "LIVE_CHANNEL" } ?: return null
        val slot = (channel.int("programMinutes") ?: 30) * 60L
        var start = Math.floorDiv(fromMillis / 1000, slot) * slot
        val out = ArrayList<JsonObject>()
        while (start * 1000 < untilMillis && out.size < 1000) {
            program("$channelId~$start")?.let { out += it }
            start += slot
        }
        return out
    }

    private fun program(id: String): JsonObject? {
        val channelId = id.substringBefore('~', "")
        val start = id.substringAfter('~', "").toLongOrNull() ?: return null
        val channel = items[channelId]?.takeIf { it.str("subtype") == "LIVE_CHANNEL" } ?: return null
        val slot = (channel.int("programMinutes") ?: 30) * 60L
        if (start % slot != 0L) return null
        val titles = channel.strings("programs").ifEmpty { listOf(channel.str("title") ?: channelId) }
        val title = titles[Math.floorMod(start / slot, titles.size.toLong()).toInt()]
        return obj(
            "id" to id, "type" to "ITEM", "subtype" to "LIVE_PROGRAM", "title" to title,
            "description" to "$title on ${channel.str("title")}",
            "channel" to obj("id" to channelId, "title" to channel.str("title")),
            "schedule" to obj(
                "startsAt" to utc(start * 1000), "endsAt" to utc((start + slot) * 1000),
                "startsAtEpoch" to start, "endsAtEpoch" to start + slot,
                "playableAfterBroadcast" to false, "playableBeforeBroadcast" to false,
            ),
        )
    }

    /** The item as the app receives it. [progress] is the caller's watch progress, if any. */
    fun present(item: JsonObject, base: String, host: String, progress: JsonObject? = null): JsonObject {
        val id = item.str("id")!!
        val out = LinkedHashMap<String, JsonElement>(item)
        internalKeys.forEach { out.remove(it) }
        if (item["images"] == null) {
            fun image(w: Int, h: Int) = JsonArray(listOf(obj("url" to "$host/media/image/$id/${w}x$h.png", "width" to w, "height" to h)))
            val set = obj("portrait" to image(400, 600), "landscape" to image(640, 360))
            out["images"] = obj("poster" to set, "still" to set, "thumbnail" to set)
        }
        val channelId = item["channel"].obj()?.str("id")
        if (isPlayable(item)) {
            val video = LinkedHashMap<String, JsonElement>(item["video"].obj() ?: JsonObject(emptyMap()))
            video["playback"] = JsonPrimitive("$base/playback/${channelId ?: id}")
            if (item.str("subtype") == "LIVE_PROGRAM" || item.str("subtype") == "LIVE_CHANNEL") video["live"] = JsonPrimitive(true)
            if (progress != null) video["watched"] = progress
            out["video"] = JsonObject(video)
        }
        out["refs"] = buildJsonObject {
            (item["refs"].obj() ?: JsonObject(emptyMap())).forEach { (k, v) -> put(k, v) }
            put("self", "$base/catalog/item/$id")
            put("share", "$host/share/$id")
            if (following(id).second.isNotEmpty()) put("next", "$base/catalog/collection/$id/next")
            if (item["downloadable"].str() == "true" || (item["downloadable"] as? JsonPrimitive)?.content == "true") {
                put("download", "$base/download/$id")
            }
            item["tvShow"].obj()?.str("id")?.let { put("tvShow", "$base/catalog/item/$it") }
        }
        return JsonObject(out)
    }
}
