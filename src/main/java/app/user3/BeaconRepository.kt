/*
 * Keeps pending beacon events as one JSON array string in private shared preferences. sendBeacon
 * appends to it, and removeExpired and markUploaded trim it. Every public method holds the same
 * mutex around its read-modify-write, so calls on one instance never overwrite each other's
 * entries.
 */
package app.user3

import android.app.Application
import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import org.json.JSONObject
import tv.accedo.one.app.beacon.BeaconWorker

/**
 * Beacon events kept on the device until BeaconWorker uploads them. Each stored entry is
 * {"time": <epoch ms>, "event": <event>}.
 */
class BeaconRepository(private val application: Application) {
    private val preferences = application.getSharedPreferences("${application.packageName}:beacons", Context.MODE_PRIVATE)
    private val mutex = Mutex()

    /**
     * A missing key gives an empty list; entries come back in the order they were appended, oldest
     * first.
     */
    private fun read(): List<JsonObject> =
        preferences.getString(KEY, null)?.let { Json.parseToJsonElement(it).jsonArray.map { e -> e.jsonObject } } ?: emptyList()

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so the
     * next read already sees the new array.
     */
    private fun write(entries: List<JsonObject>) {
        preferences.edit().putString(KEY, JsonArray(entries).toString()).apply()
    }

    suspend fun sendBeacon(event: Map<String, Any>) = mutex.withLock {
        val entry = buildJsonObject {
            put("time", System.currentTimeMillis())
            // The map is turned into JSON text through org.json and parsed back, so nested maps
            // and lists become a JSON element.
            put("event", Json.parseToJsonElement(JSONObject(event).toString()))
        }
        write(read() + entry)
        // The worker uploads once a network is available; queued runs are kept, not doubled.
        BeaconWorker.enqueue(application)
    }

    suspend fun removeExpired(maxAgeMillis: Long) = mutex.withLock {
        // Cutoff example: with now at 1,000,000 and maxAgeMillis at 60,000, entries whose time is
        // at least 940,000 are kept.
        val oldest = System.currentTimeMillis() - maxAgeMillis
        write(read().filter { it["time"]!!.jsonPrimitive.long >= oldest })
    }

    /**
     * Returns the oldest maxEvents entries without removing them; markUploaded removes them once
     * they are uploaded.
     */
    suspend fun loadBatch(maxEvents: Int): List<JsonObject> = mutex.withLock { read().take(maxEvents) }

    /**
     * Removes every stored entry equal to one in the batch, so entries added since loadBatch stay.
     */
    suspend fun markUploaded(beacons: List<JsonObject>) = mutex.withLock { write(read() - beacons.toSet()) }

    private companion object {
        const val KEY = "events"
    }
}
