package tv.accedo.one.core.plugins.interfaces

import android.app.Application

/**
 * Verifies that the installed app is licensed.
 */
interface AppLicensePlugin {
    interface AppLicensePluginFactory {
        fun isApplicable(application: Application): Boolean

        fun create(application: Application): AppLicensePlugin
    }
}
