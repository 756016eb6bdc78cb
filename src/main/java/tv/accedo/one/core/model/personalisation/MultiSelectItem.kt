package tv.accedo.one.core.model.personalisation

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * One choice of a multi-select preference.
 */
@Serializable
@Parcelize
data class MultiSelectItem(
    val value: String = "",
    val label: String = "",
    val imageUrl: String = "",
) : Parcelable
