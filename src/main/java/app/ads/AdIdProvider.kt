package app.ads

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient

/**
 * The advertising id from Google Play services. Blocks, so call it off the main thread; throws
 * when Play services are not available.
 */
object AdIdProvider {
    class AdIdInfo(val adId: String?, val limitAdTracking: Boolean)

    fun getAdIdInfo(context: Context): AdIdInfo {
        val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
        return AdIdInfo(info.id, info.isLimitAdTrackingEnabled)
    }
}
