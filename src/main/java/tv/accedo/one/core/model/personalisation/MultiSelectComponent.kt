/*
 * Multi-select component usable with both kotlinx serialization and Parcelable; every field has a
 * default, so an empty instance gets variant "multi_select" and no values.
 */
package tv.accedo.one.core.model.personalisation

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Serializable
@Parcelize
data class MultiSelectComponent(
    val key: String = "",
    val type: String = "",
    val variant: String = "multi_select",
    val label: String = "",
    val description: String = "",
    val required: Boolean = false,
    val values: List<MultiSelectItem> = emptyList()
) : Parcelable
