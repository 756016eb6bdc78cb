/*
 * Item id and type pair, both required, serializable and passable through Android bundles.
 */
package tv.accedo.one.core.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class FavoritesParameters(val itemId: String, val itemType: String) : Parcelable
