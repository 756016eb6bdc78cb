/*
 * Declares a push notification plugin with no members of its own; the factory builds it from the
 * Application and its feature config.
 */
package tv.accedo.one.core.plugins.interfaces

import android.app.Application
import tv.accedo.one.core.model.config.GenericFeatureConfig

/**
 * Receives push notifications for the app.
 */
interface PushNotificationPlugin {
    fun interface PushNotificationPluginFactory {
        fun create(application: Application, config: GenericFeatureConfig): PushNotificationPlugin
    }
}
