package testhost

import android.app.Application
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** What a real device has and Robolectric leaves unset: an internet connection, an Android id, a TV's or tablet's screen. */
object DeviceSetup {
    fun prepare(app: Application) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        // the app follows its default network through a callback, told of the change as a device tells it
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity.activeNetwork!!, internet) }
        // delivered now: a post left pending when a test ends blocks that LiveData's later posts in the JVM
        shadowOf(Looper.getMainLooper()).idle()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    }

    /**
     * A TV or tablet by its screen [qualifiers]; a TV ("television") also has the leanback feature and,
     * driven by a remote, is out of touch mode. The app reads the device again on a configuration change.
     */
    fun screen(app: Application, qualifiers: String) {
        RuntimeEnvironment.setQualifiers(qualifiers)
        val tv = "television" in qualifiers
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, tv)
        app.onConfigurationChanged(app.resources.configuration)
        if (tv) InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
    }
}
