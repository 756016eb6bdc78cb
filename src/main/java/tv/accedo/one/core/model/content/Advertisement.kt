/*
 * Defines a serializable sealed advertisement hierarchy in which each variant exposes a label,
 * along with the ad type names as constants. It also builds a polymorphic serializers module that
 * decodes generic and Google IMA DAI entries through their registered subclasses.
 */
package tv.accedo.one.core.model.content

import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

@Serializable
sealed class Advertisement {
    abstract val label: String

    companion object {

        const val TYPE_GENERIC: String = "GENERIC"
        const val TYPE_GOOGLE_IMA_DAI: String = "GOOGLE_IMA_DAI"
        const val TYPE_VAST_1: String = "VAST_1"
        const val TYPE_VAST_2: String = "VAST_2"
        const val TYPE_VAST_3: String = "VAST_3"
        const val TYPE_VAST_4: String = "VAST_4"
        const val TYPE_VMAP_1: String = "VMAP_1"

        /**
         * Holds only the four VAST version names; VMAP_1 is left out.
         */
        val VAST_TYPES: List<String> = listOf(
            TYPE_VAST_1,
            TYPE_VAST_2,
            TYPE_VAST_3,
            TYPE_VAST_4
        )

        // Unknown type discriminators fall back to the VAST/VMAP serializer
        val serializersModule = SerializersModule {
            // These registrations apply only when this module is passed to the serialization
            // format that decodes Advertisement values.
            polymorphic(Advertisement::class) {
                subclass(AdvertisementGeneric::class, AdvertisementGeneric.serializer())
                subclass(AdvertisementGoogleImaDai::class, AdvertisementGoogleImaDai.serializer())

                defaultDeserializer {
                    AdvertisementVastVmap.serializer()
                }
            }
        }

    }
}
