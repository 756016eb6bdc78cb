package tv.accedo.one.core.plugins.interfaces

import android.app.Application

/**
 * Verifies that the installed app is licensed.
 */
interface AppLicensePlugin {
    /** Asks the licence server whether this app is licensed; suspends until it answers. */
    suspend fun checkLicense(): Status

    /** The licence server's answer: VALID lets the start go on, every other value stops it. */
    enum class Status {
        VALID,
        INVALID,
        EXPIRED,
        VERIFICATION_ERROR,
        CONFIGURATION_ERROR,
        VALIDATION_ERROR,
    }

    interface AppLicensePluginFactory {
        fun isApplicable(application: Application): Boolean

        fun create(application: Application): AppLicensePlugin
    }
}
