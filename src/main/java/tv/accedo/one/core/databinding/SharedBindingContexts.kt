package tv.accedo.one.core.databinding

/** The app-wide context that views bind in when they are given no other. */
val defaultBindingContext: BindingContext get() = GlobalBindingContext.current

/** The context that holds the app settings (config, theme, translations). */
val settingsBindingContext: BindingContext get() = GlobalBindingContext.current
