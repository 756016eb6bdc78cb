/*
 * Defines a configuration entry that can be decoded by kotlinx.serialization and passed between
 * Android components as a Parcelable. Each entry has a key, a title, a type and a subtype,
 * optional text, icon, link and action, a default value, a list of options, nested child entries
 * and an optional visibility condition. writeToParcel writes these fields in a fixed order, and
 * Creator reads them back in exactly that order. Child entries and options are written and rebuilt
 * by recursion.
 */
package tv.accedo.one.core.model.config

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable
import app.util.AnyValueSerializer
import tv.accedo.one.core.model.OneAction
import tv.accedo.one.core.model.components.Condition

@Serializable
data class MoreItem(
        val key: String = "",
        val title: String = "",
    // ToDo: See if these can be enum
        val type: String = "",

        val subType: String = "",



        val text: String? = null,
        val icon: String? = null,
        val link: String? = null,

        val action: OneAction? = null,

        @Serializable(with = AnyValueSerializer::class)
        val default: Any = "",

        val options: List<Option> = listOf(),
        val items: List<MoreItem> = listOf(),

        val visibility: Condition? = null

        ) : Parcelable {

  // Built from the item's contents; also serialized, but not written to a Parcel
  val internalId = "more-item-$title-$key-$type-$subType-${text?.hashCode() ?: 0}-$icon-$link-$action-$options-${items.hashCode()}-$visibility"


  /**
   * Pairs a title with a value of any type; the value is parcelled with writeValue, so it must be
   * a type that Parcel can write.
   */
  @Serializable
  data class Option(
          val title: String,

          @Serializable(with = AnyValueSerializer::class)
          val value: Any

  ) : Parcelable {

    override fun describeContents(): Int {
      return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
      out.writeString(title)
      out.writeValue(value)
    }

    companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<Option> = Creator()
    }

    class Creator : Parcelable.Creator<Option> {
      /**
       * Reads the title and then the value, the same order writeToParcel uses; either one coming
       * back null throws.
       */
      override fun createFromParcel(parcel: Parcel): Option {
        return Option(
                parcel.readString()!!,
                parcel.readValue(Option::class.java.classLoader)!!
        )
      }

      override fun newArray(size: Int): Array<Option?> {
        return arrayOfNulls(size)
      }

    }
  }

  override fun describeContents(): Int {
    return 0
  }

  /**
   * The write order here must match createFromParcel field for field, or every later read will be
   * misaligned.
   */
  override fun writeToParcel(out: Parcel, flags: Int) {
    out.writeString(key)
    out.writeString(title)
    out.writeString(type)
    out.writeString(subType)
    out.writeString(text)
    out.writeString(icon)
    out.writeString(link)
    out.writeParcelable(action, flags)
    out.writeValue(default)
    // The count comes before the options so the reader knows how many to rebuild; an empty list
    // writes 0.
    out.writeInt(options.size)
    options.forEach {

      it.writeToParcel(out, flags)
    }
    out.writeInt(items.size)

    // Each child writes its whole subtree, so nesting depth is limited only by the parcel.
    items.forEach {
      it.writeToParcel(out, flags)
    }

    // A 0 or 1 flag marks whether a Condition follows, because the reader cannot tell null from
    // the bytes alone.
    if (visibility == null) out.writeInt(0) else {
      out.writeInt(1)
      visibility.writeToParcel(out, flags)
    }

  }


  companion object {

    /**
     * These are the values compared against type.
     */
    const val TYPE_CHECKBOX: String = "checkBox"
    const val TYPE_HEADER: String = "header"
    const val TYPE_TEXTBOX: String = "textBox"
    const val TYPE_SELECTIONLIST: String = "selectionList"
    const val TYPE_WIDGET_PREFERENCES: String = "widgetPreferences"
    const val TYPE_LANGUAGE_SELECTION: String = "localeSelect"
    const val TYPE_WIDGET: String = "widget"
    const val TYPE_BUTTON: String = "button"
    const val TYPE_QRCODE: String = "qrcode"
    const val TYPE_SUBMENU: String = "submenu"
    const val TYPE_MARKDOWN = "markdown"

    const val SUBTYPE_SUBSCRIPTIONS = "subscriptions"

    @JvmField
    val CREATOR: Parcelable.Creator<MoreItem> = Creator()

  }

  class Creator : Parcelable.Creator<MoreItem> {

    override fun createFromParcel(parcel: Parcel): MoreItem {
      // The arguments are positional and follow the write order. Each readInt is evaluated before
      // its map starts, so for example a count of 2 reads exactly two options.
      return MoreItem(
              parcel.readString()!!,
              parcel.readString()!!,

              parcel.readString()!!,
              parcel.readString()!!,

              parcel.readString(),
              parcel.readString(),
              parcel.readString(),
              parcel.readParcelable(MoreItem::class.java.classLoader),

              parcel.readValue(MoreItem::class.java.classLoader)!!,

              (0 until parcel.readInt()).map { Option.CREATOR.createFromParcel(parcel) },
              (0 until parcel.readInt()).map { CREATOR.createFromParcel(parcel) },
              if (parcel.readInt() == 0) null else Condition.CREATOR.createFromParcel(parcel)
      )
    }

    override fun newArray(size: Int): Array<MoreItem?> {
      return arrayOfNulls(size)
    }

  }

}
