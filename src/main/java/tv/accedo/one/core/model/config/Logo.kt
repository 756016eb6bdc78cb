package tv.accedo.one.core.model.config

import kotlinx.serialization.Serializable

/**
 * The theme's logo section; the app reads none of its keys, so any content decodes to this.
 */
@Serializable
class Logo
