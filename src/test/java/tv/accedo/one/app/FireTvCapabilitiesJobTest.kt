package tv.accedo.one.app

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import testhost.AppHost
import testhost.shownTexts
import testhost.waitFor

/** On a Fire TV, the manifest's receiver answers the launcher's capability request from the cached config. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class FireTvCapabilitiesJobTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.stop()

    @Test
    fun capabilityRequestIsAnsweredWithTheSignInTarget() {
        host.serve()
        val activity = host.launch()
        // the start caches the config the receiver reads
        waitFor(60) { shownTexts(activity).takeIf { "Mountain Morning" in it } }
        shadowOf(host.app.packageManager).setSystemFeature("amazon.hardware.fire_tv", true)
        host.app.onConfigurationChanged(host.app.resources.configuration)

        val request = Intent("com.amazon.device.REQUEST_CAPABILITIES").setPackage(host.app.packageName)
        val declared = host.app.packageManager.queryBroadcastReceivers(request, 0).single().activityInfo.name
        assertEquals(FireTvCapabilityRequestReceiver::class.java.name, declared)
        // as the launcher sends it: the manifest's receiver answers with the build's partner id
        host.app.sendBroadcast(request)
        val answer = waitFor { shadowOf(host.app).broadcastIntents.lastOrNull { it.action == "com.amazon.device.CAPABILITIES" } }
        assertEquals("com.amazon.tv.launcher", answer.`package`)
        assertEquals(host.app.getString(R.string.amazon_partner_id), answer.getStringExtra("amazon.intent.extra.PARTNER_ID"))
        // accounts are enabled in the config and nobody is signed in: the launcher offers sign-in in the app's launcher
        assertEquals("tv.accedo.one.app.bootstrap.BootstrapActivity", answer.getStringExtra("amazon.intent.extra.SIGNIN_INTENT_CLASS"))
    }
}
