package tv.accedo.one.core.plugins.interfaces

import android.app.Application
import tv.accedo.one.core.model.config.GenericFeatureConfig

/**
 * Turns voice input into player commands.
 */
interface VoiceCommandPlugin {
    /**
     * name is the command ("play", "pause", "seek", ...); value its argument where it has one.
     */
    data class VoiceCommand(
        val name: String,
        val value: Long? = null,
    )

    fun interface VoiceCommandPluginFactory {
        fun create(application: Application, config: GenericFeatureConfig): VoiceCommandPlugin
    }
}
