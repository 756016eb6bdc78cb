package app.util

import android.content.Context
import android.os.Build
import android.util.JsonReader
import app.device.getMarketingName
import app.logging.Logger
import java.io.InputStreamReader

fun Context.getDeviceMarketingName(): String {
    // TV and car checks take priority over the system property, the cache and the asset lookup.
    if (isTelevisionDevice) {
        return "Fire TV"
    } else if (isCarDevice) {
        return "Fire Tablet"
    }

    // Try system property
    getMarketingName()?.let {
        if (it.isNotBlank()) {
            Logger.info("Found device marketing name in property (ro.config.marketing_name): $it")
            return it
        }
    }

    // The cache is consulted only after the system property, and a property value is never written
    // to it.
    val prefs = getSharedPreferences("device_marketing_name", Context.MODE_PRIVATE)

    // Return cached marketing name if present
    prefs.getString("marketing_name", null)?.let {
        if (it.isNotBlank()) {
            Logger.info("Found cached device marketing name: $it")
            return it
        }
    }

    // Try lookup in device codename list
    val marketingName = try {
        lookupMarketingName(Build.DEVICE, Build.MODEL)
    } catch (e: Exception) {
        Logger.error(e, "Unexpected error while finding device marketing name.")
        null
    }

    // Cache the result
    if (!marketingName.isNullOrBlank()) {
        Logger.info("Found device market name: $marketingName")
        prefs.edit().putString("marketing_name", marketingName).apply()
        return marketingName
    }

    // Fall back to Build model
    Logger.info("Device marketing name not found. Falling back to model name.")
    return Build.MODEL // Should always be non-null
}

// Attempts to find the marketing name in the `devices.json` asset
fun Context.lookupMarketingName(codename: String?, model: String?): String? {
    if (codename == null && model == null) {
        Logger.info("Both codename and model are null. Returning null.")
        return null
    }

    return when {
        // If both codename and model are available, search using them
        codename != null && model != null -> {
            // A match on either field is enough, and the first matching entry in file order wins.
            findDeviceEntry { c, m -> c == codename || m == model }
        }

        // If only codename is available, filter by it
        codename != null -> {
            findDeviceEntry { c, _ -> c == codename }
        }

        // If only model is available, filter by it
        else -> {
            findDeviceEntry { _, m -> m == model }
        }
    }
}

fun Context.findDeviceEntry(matches: (String, String) -> Boolean): String? {
    val devicesStream = try {
        assets.open("devices.json") // Read from assets directory
    } catch (e: Exception) {
        Logger.error(e, "Failed to read devices.json from assets.")
        return null
    }

    // The asset is decoded as UTF-16. Each entry must be an array of exactly three strings
    // (codename, model, marketing name), or endArray throws.
    JsonReader(InputStreamReader(devicesStream, "UTF-16")).use { jsonReader ->
        jsonReader.isLenient = true
        jsonReader.beginArray()
        while (jsonReader.hasNext()) {
            jsonReader.beginArray()
            val deviceCodename = jsonReader.nextString()
            val deviceModel = jsonReader.nextString()
            val marketName = jsonReader.nextString()

            if (matches(deviceCodename, deviceModel)) {
                // Returning here skips the closing endArray calls. `use` still closes the reader.
                return marketName
            }

            jsonReader.endArray()
        }
        jsonReader.endArray()
    }

    return null
}
