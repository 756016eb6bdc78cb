/*
 * Serializable, parcelable action, tagged REMOVE_FROM_FAVORITES when serialized, that carries the
 * target item's id and type.
 */
package tv.accedo.one.core.model

import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("REMOVE_FROM_FAVORITES")
@Parcelize
data class OneActionRemoveFromFavorites(val parameters: FavoritesParameters) : OneAction() {
  companion object {
    /**
     * Wraps the two strings in FavoritesParameters for the caller.
     */
    fun instance(itemId: String, itemType: String) = OneActionRemoveFromFavorites(
      FavoritesParameters(itemId, itemType))
  }
}
