/*
 * Represents an action that adds an item to favorites, serialized under "ADD_TO_FAVORITES". It
 * parcels by delegating entirely to its FavoritesParameters, so reading and writing must stay
 * symmetric.
 */
package tv.accedo.one.core.model

import kotlinx.parcelize.parcelableCreator
import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName(value = "ADD_TO_FAVORITES")
data class OneActionAddToFavorites(val parameters: FavoritesParameters) : OneAction() {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OneActionAddToFavorites> {
            // Rebuilds the parameters with their parcelize creator, which mirrors writeToParcel
            // because that writes only the parameters.
            override fun createFromParcel(parcel: Parcel) = OneActionAddToFavorites(parcelableCreator<FavoritesParameters>().createFromParcel(parcel))
            override fun newArray(size: Int) = arrayOfNulls<OneActionAddToFavorites>(size)
        }

        /**
         * Wraps the item id and type in FavoritesParameters.
         */
        fun instance(itemId: String, itemType: String) = OneActionAddToFavorites(FavoritesParameters(itemId, itemType))
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) = parameters.writeToParcel(parcel, flags)
}
