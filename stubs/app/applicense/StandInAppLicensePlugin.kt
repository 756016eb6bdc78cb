package applicense

import android.app.Application
import tv.accedo.one.core.plugins.interfaces.AppLicensePlugin

/**
 * Stand-in for the app licence server, which cannot be reached here: it always refuses and answers
 * the licence invalid. No key, setting or config property makes it pass. PluginLoader finds it
 * through the string resource applicense_standin.
 */
class StandInAppLicensePlugin private constructor() : AppLicensePlugin {

    override suspend fun checkLicense(): AppLicensePlugin.Status = AppLicensePlugin.Status.INVALID

    companion object {
        @JvmField
        val FACTORY = object : AppLicensePlugin.AppLicensePluginFactory {
            override fun isApplicable(application: Application): Boolean = true

            override fun create(application: Application): AppLicensePlugin = StandInAppLicensePlugin()
        }
    }
}
