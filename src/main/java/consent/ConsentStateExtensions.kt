package consent

import tv.accedo.one.core.plugins.interfaces.ConsentManagementPlugin

/** Personalised ads are allowed unless the user opted out. */
fun ConsentManagementPlugin.ConsentState.isPersonalizedAdsAllowed(): Boolean = optOut != true
