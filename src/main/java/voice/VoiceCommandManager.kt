package voice

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import tv.accedo.one.core.plugins.interfaces.VoiceCommandPlugin.VoiceCommand

/**
 * The app-wide stream of voice commands that the player controls observe.
 */
object VoiceCommandManager {
    private val commands = MutableLiveData<VoiceCommand>()

    fun instance(): LiveData<VoiceCommand> = commands
}
