/*
 * Sealed serializable root whose subclasses are chosen by their serial names.
 */
package tv.accedo.one.core.model.tve

import kotlinx.serialization.Serializable

@Serializable
sealed class Meta
