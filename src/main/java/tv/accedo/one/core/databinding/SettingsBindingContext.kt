package tv.accedo.one.core.databinding

/** Resolves config values (such as colours written as {{...}}) against the app's binding context. */
object SettingsBindingContext {
    /** A value without {{...}} is returned as it is. */
    fun parseSettings(value: String): String = GlobalBindingContext.evaluate(value, value)
}

val settingsBindingContext: SettingsBindingContext get() = SettingsBindingContext
