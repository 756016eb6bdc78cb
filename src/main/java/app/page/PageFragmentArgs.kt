/*
 * Carries the page screen's navigation arguments and converts them to and from an Android Bundle
 * under fixed string keys. toBundle writes every field, and fromBundle reads them back with
 * defaults for absent keys. The two model types go through putParcelable or putSerializable,
 * depending on which interface their class implements. Both methods must use the same keys, or a
 * round trip loses values.
 */
package app.page

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable
import tv.accedo.one.core.model.ItemSearchParams
import tv.accedo.one.core.model.content.ContentItem

data class PageFragmentArgs(
    val pageId: String = "",
    val itemId: String? = null,
    val itemType: String? = null,
    val itemSearchParams: ItemSearchParams? = null,
    val contentItem: ContentItem? = null
) : NavArgs {
    fun toBundle(): Bundle {
        val bundle = Bundle()
        bundle.putString("pageId", this.pageId)
        bundle.putString("itemId", this.itemId)
        bundle.putString("itemType", this.itemType)
        // The check is on the class, not the value, so a null itemSearchParams is still stored
        // under its key. If the class implements neither interface, the key is left out entirely.
        if (Parcelable::class.java.isAssignableFrom(ItemSearchParams::class.java)) {
            bundle.putParcelable("itemSearchParams", itemSearchParams as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(ItemSearchParams::class.java)) {
            bundle.putSerializable("itemSearchParams", this.itemSearchParams as Serializable?)
        }
        // The same class-based choice applies here, so a null contentItem is written as a null
        // entry rather than skipped.
        if (Parcelable::class.java.isAssignableFrom(ContentItem::class.java)) {
            bundle.putParcelable("contentItem", contentItem as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(ContentItem::class.java)) {
            bundle.putSerializable("contentItem", this.contentItem as Serializable?)
        }
        return bundle
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PageFragmentArgs {
            var pageId: String
            var itemId: String?
            var itemType: String?
            var itemSearchParams: ItemSearchParams?
            val contentItem: ContentItem?
            bundle.classLoader = PageFragmentArgs::class.java.classLoader
            val pageId2: String
            // A present but null pageId is rejected. An absent one becomes "", which
            // PageViewModel.updateArgs treats as blank, so it only logs and does not load.
            if (bundle.containsKey("pageId")) {
                pageId2 = bundle.getString("pageId")
                    ?: throw IllegalArgumentException("Argument \"pageId\" is marked as non-null but was passed a null value.")
            } else {
                pageId2 = ""
            }
            pageId = pageId2
            // An absent key and a stored null both give null here.
            itemId = if (bundle.containsKey("itemId")) {
                bundle.getString("itemId")
            } else {
                null
            }
            itemType = if (bundle.containsKey("itemType")) {
                bundle.getString("itemType")
            } else {
                null
            }
            itemSearchParams = if (bundle.containsKey("itemSearchParams")) {
                // This check runs only when the key is present, so a Bundle without
                // itemSearchParams never throws, whatever the type implements.
                if (!Parcelable::class.java.isAssignableFrom(ItemSearchParams::class.java) && !Serializable::class.java.isAssignableFrom(
                        ItemSearchParams::class.java
                    )
                ) {
                    throw UnsupportedOperationException(ItemSearchParams::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }
                // The untyped get is cast directly, so a value of some other class stored under
                // this key would fail with a ClassCastException.
                bundle.get("itemSearchParams") as ItemSearchParams?
            } else {
                null
            }
            if (bundle.containsKey("contentItem")) {
                if (!Parcelable::class.java.isAssignableFrom(ContentItem::class.java) && !Serializable::class.java.isAssignableFrom(
                        ContentItem::class.java
                    )
                ) {
                    throw UnsupportedOperationException(ContentItem::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }
                contentItem = bundle.get("contentItem") as ContentItem?
            } else {
                contentItem = null
            }
            return PageFragmentArgs(pageId, itemId, itemType, itemSearchParams, contentItem)
        }
    }
}
