/*
 * Defines the sealed base type for actions, which are both Parcelable and JSON-serializable, with
 * the subtype chosen by a "kind" discriminator field.
 */
package tv.accedo.one.core.model

import android.os.Parcelable
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

@Serializable
@JsonClassDiscriminator("kind")
sealed class OneAction : Parcelable {
    companion object {
        val serializersModule: SerializersModule = SerializersModule {
            polymorphic(OneAction::class) {
                // Any "kind" value with no registered subclass decodes as OneActionUnknown instead
                // of failing.
                defaultDeserializer { OneActionUnknown.serializer() }
            }
        }
    }
}
