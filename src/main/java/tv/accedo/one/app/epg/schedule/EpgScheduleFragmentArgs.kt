/*
 * Carries the EPG schedule screen's navigation arguments: a required channel type string and an
 * optional schedule content item, converted to and from a Bundle. toBundle stores the item as
 * Parcelable or Serializable, depending on which interface the item's class implements. fromBundle
 * reads both keys back and throws when the channel type is missing or null. Both methods use the
 * literal keys "channelType" and "scheduleInfoContentItem", so renaming a key on one side means
 * renaming it on the other.
 */
package tv.accedo.one.app.epg.schedule

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable

data class EpgScheduleFragmentArgs(
  val channelType: String,
  val scheduleInfoContentItem: EpgScheduleFragment.ScheduleInfoContentItem? = null
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // The check is made on the class, not on the instance, so a null item is still written
        // under its key as a null value; fromBundle then finds the key and reads null back.
        if (Parcelable::class.java.isAssignableFrom(EpgScheduleFragment.ScheduleInfoContentItem::class.java)) {
            @Suppress("UNCHECKED_CAST")
            result.putParcelable("scheduleInfoContentItem", this.scheduleInfoContentItem as Parcelable?)
        } else if (Serializable::class.java
        	.isAssignableFrom(EpgScheduleFragment.ScheduleInfoContentItem::class.java)) {
            result.putSerializable("scheduleInfoContentItem", this.scheduleInfoContentItem as
            	Serializable?)
        }
        result.putString("channelType", this.channelType)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle):
            EpgScheduleFragmentArgs {
            // Setting the class loader before any read lets the bundle rebuild the app's own item
            // class when it unparcels.
            bundle.classLoader = EpgScheduleFragmentArgs::class.java.classLoader
            val __scheduleInfoContentItem :
                EpgScheduleFragment.ScheduleInfoContentItem?
            if (bundle.containsKey("scheduleInfoContentItem")) {
                // The same class-level test as in toBundle decides whether the stored value can be
                // read at all; if the class implements neither interface, a present key is
                // rejected.
                if (Parcelable::class.java.isAssignableFrom(EpgScheduleFragment.ScheduleInfoContentItem::class.java)
                    || Serializable::class.java.isAssignableFrom(EpgScheduleFragment.ScheduleInfoContentItem::class.java))
                    {
                    // bundle.get returns the value in whichever form toBundle stored it, and the
                    // cast restores the item type.
                    __scheduleInfoContentItem =
                        bundle.get("scheduleInfoContentItem") as EpgScheduleFragment.ScheduleInfoContentItem?
                } else {
                    throw UnsupportedOperationException(EpgScheduleFragment.ScheduleInfoContentItem::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
            } else {
                // A missing key is not an error; the item falls back to null, which matches the
                // constructor default.
                __scheduleInfoContentItem = null
            }
            val __channelType : String?
            if (bundle.containsKey("channelType")) {
                __channelType = bundle.getString("channelType")
                // A key that is present but holds null is rejected too, so channelType is always
                // non-null when the instance is built.
                if (__channelType == null) {
                    throw IllegalArgumentException("Argument \"channelType\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"channelType\" is missing and does not have an android:defaultValue")
            }
            return EpgScheduleFragmentArgs(__channelType, __scheduleInfoContentItem)
        }
    }
}
