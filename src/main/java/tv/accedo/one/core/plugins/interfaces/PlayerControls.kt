/*
 * Defines the controls overlay of a player. setPlayer binds the overlay to a session, its
 * configuration and analytics, and show and hide toggle it. Registered ControlsListeners hear each
 * change of visibility.
 */
package tv.accedo.one.core.plugins.interfaces

import android.content.Context
import android.view.View
import app.plugins.PluginLoader.VideoPlayerSession
import kotlinx.serialization.json.JsonElement
import tv.accedo.one.core.analytics.OneAnalytics
import tv.accedo.one.core.model.config.S3Config

/**
 * The controls shown over a player session.
 */
interface PlayerControls {
    fun addListener(listener: ControlsListener)

    fun removeListener(listener: ControlsListener)

    /**
     * Accepts a null session as well as a live one.
     */
    fun setPlayer(playerSession: VideoPlayerSession?, s3Config: S3Config, analytics: OneAnalytics)

    fun show()

    fun hide()

    fun getHideTimeout(): Long

    fun getView(): View

    /**
     * Takes the configured controls properties as raw JSON.
     */
    fun setControlsProperties(properties: JsonElement)

    fun setTrickPlayEnabled(enabled: Boolean)

    interface ControlsListener {
        fun onControllerVisibilityChanged(visible: Boolean)
    }

    fun interface VideoPlayerControlsFactory {
        fun createControls(context: Context): PlayerControls
    }
}
