/*
 * Models a subscription decoded with kotlinx.serialization; every field has a default, so absent
 * keys decode to empty strings, UNKNOWN or null. Product details for each store sit under separate
 * JSON keys, and getProductId chooses between them by device.
 */
package tv.accedo.one.core.model

import android.content.Context
import app.util.isAmazonDevice
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class Subscription(
    val id: String = "",
    val label: String = "",
    val purchaseMethod: String = PurchaseMethod.UNKNOWN,
    val subscriptionGroupId: String = "",
    val purchaseMethodTranslationKey: String? = null,
    @SerialName("googleProductDetails") val googleDetails: StoreDetails? = null,
    @SerialName("amazonProductDetails") val amazonDetails: StoreDetails? = null
) {

    @Serializable
    data class StoreDetails(
        @JsonNames("productId", "productSku") val productId: String? = null
    )

    companion object {

        fun Subscription.getProductId(context: Context): String? {
            // There is no fallback: on an Amazon device, missing amazonDetails gives null even
            // when googleDetails is set.
            val details = if (context.isAmazonDevice) amazonDetails else googleDetails
            return details?.productId
        }
    }

    object PurchaseMethod {
        const val IAP_AMAZON = "IAP_AMAZON"
        const val IAP_GOOGLE = "IAP_GOOGLE"
        const val UNKNOWN = "UNKNOWN"
    }
}
