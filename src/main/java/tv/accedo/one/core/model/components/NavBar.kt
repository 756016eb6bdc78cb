/*
 * Holds the serializable navigation bar style: a background mode and a centre item, both defaulted
 * so a payload without them still decodes. Background and item kinds are plain string constants,
 * so any string value decodes unchanged.
 */
package tv.accedo.one.core.model.components

import kotlinx.serialization.Serializable

@Serializable
data class NavBar(
    val style: NavBarStyle = NavBarStyle()
) {
    @Serializable
    data class NavBarStyle(
        val background: String = Background.OPAQUE,

        val center: Item = Item()
    ) {

        @Suppress("ConstPropertyName")
        class Background {
            companion object {
                const val GRADIENT = "GRADIENT"
                const val OPAQUE = "OPAQUE"
            }
        }

        companion object {
            /**
             * Prebuilt centre item that shows an image whose value is a template string.
             */
            val TVE_LOGO = Item(
                type = Item.IMAGE,
                value = "{{tve.mvpd.logoUrl}}"
            )
        }

        @Serializable
        data class Item(
            val type: String = TEXT,

            val value: String = ""
        ) {
            companion object {
                const val TEXT = "TEXT"
                const val IMAGE = "IMAGE"
                const val NONE = "NONE"
            }
        }
    }
}
