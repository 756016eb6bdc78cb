package tv.accedo.one.core.model.content

import kotlinx.serialization.Serializable

/**
 * One playback beacon of the batch posted to refs.beacon; the app builds none yet.
 */
@Serializable
class BeaconEvent
