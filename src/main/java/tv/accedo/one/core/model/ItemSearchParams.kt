/*
 * Season and episode numbers for an item search; each defaults to zero when omitted.
 */
package tv.accedo.one.core.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class ItemSearchParams(
    val season: Int = 0,
    val episode: Int = 0,
) : Parcelable
