package tv.accedo.one.core.plugins.interfaces

/**
 * A plugin that adapts to the user's consent; null until a consent state is known.
 */
interface ConsentAwarePlugin {
    var consentState: ConsentManagementPlugin.ConsentState?
}
