/*
 * Defines a serializable action that navigates to a page, carrying a page id, a page alias and an
 * optional context about the object being shown. The action can also be written to and rebuilt
 * from an Android Parcel by hand. The action writes only its Parameters. Parameters write two
 * strings, then a 0/1 flag, then the optional NavigationContext, which in turn writes two strings,
 * a flag and its optional ItemSearchParams. Each CREATOR reads the fields back in the same order
 * writeToParcel wrote them, so any field added on one side must be added at the same position on
 * the other.
 */
package tv.accedo.one.core.model

import kotlinx.parcelize.parcelableCreator
import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("NAVIGATE_TO_PAGE")
data class OneActionNavigatePage(val parameters: Parameters): OneAction(), OneActionNavigate, TrackableAction {
    companion object {
        /**
         * Builds a context only when both objectId and objectType are non-null. For example,
         * objectId "42" with a null objectType gives a null context, and any objectSearchParams
         * passed in is dropped.
         */
        fun instance(
            pageId: String = "",
            pageAlias: String = "",
            objectId: String? = null,
            objectType: String? = null,
            objectSearchParams: ItemSearchParams? = null
        ) =
            OneActionNavigatePage(
                Parameters(
                    pageId,
                    pageAlias,
                    if (objectId != null && objectType != null) {
                        NavigationContext(objectId, objectType, objectSearchParams)
                    } else null)
            )

        @JvmField
        val CREATOR: Parcelable.Creator<OneActionNavigatePage> = object : Parcelable.Creator<OneActionNavigatePage> {
            override fun createFromParcel(parcel: Parcel): OneActionNavigatePage {
                // Reads back exactly what writeToParcel at the end of the class writes, because
                // parameters is the action's only field.
                return OneActionNavigatePage(Parameters.CREATOR.createFromParcel(parcel))
            }

            override fun newArray(size: Int): Array<OneActionNavigatePage?> {
                return arrayOfNulls(size)
            }
        }
    }

    @Serializable
    data class Parameters(
            val pageId: String = "",
            val pageAlias: String = "",
            @SerialName("context") val navigationContext: NavigationContext? = null): Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(pageId)
            dest.writeString(pageAlias)
            // The presence flag tells the reader whether a context follows: 0 means nothing more,
            // 1 means the context's own fields come next.
            if (navigationContext == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                navigationContext.writeToParcel(dest, flags)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Parameters> = object : Parcelable.Creator<Parameters> {
                override fun createFromParcel(parcel: Parcel): Parameters {
                    // Parameters types pageId and pageAlias as non-null, so a null string read
                    // here throws instead of being passed on.
                    val pageId = parcel.readString()!!
                    val pageAlias = parcel.readString()!!
                    return Parameters(pageId, pageAlias,
                            when(parcel.readInt() != 0) {
                                true -> NavigationContext.CREATOR.createFromParcel(parcel)

                                else -> null
                            }
                    )
                }

                override fun newArray(size: Int): Array<Parameters?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    @Serializable
    data class NavigationContext(
        val objectId: String? = null,
        val objectType: String? = null,
        val objectSearchParams: ItemSearchParams? = null): Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(objectId)
            dest.writeString(objectType)
            if (objectSearchParams == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                objectSearchParams.writeToParcel(dest, flags)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<NavigationContext> = object : Parcelable.Creator<NavigationContext> {
                override fun createFromParcel(parcel: Parcel): NavigationContext {
                    // These reads keep null as a possible value, since objectId and objectType are
                    // nullable, unlike the Parameters strings.
                    val objectId = parcel.readString()
                    val objectType = parcel.readString()
                    return NavigationContext(objectId, objectType,
                            when(parcel.readInt() != 0) {
                                // The ItemSearchParams creator comes from parcelableCreator, and
                                // its fields must sit directly after the flag in the parcel.
                                true -> parcelableCreator<ItemSearchParams>().createFromParcel(parcel)

                                else -> null
                            }
                        )
                }

                override fun newArray(size: Int): Array<NavigationContext?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Writes no data of its own beyond parameters, which mirrors the single read in the
        // CREATOR above.
        parameters.writeToParcel(dest, flags)
    }
}
