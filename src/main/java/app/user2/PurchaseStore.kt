/*
 * Keeps two private SharedPreferences files. One holds each user's set of order IDs, keyed by user
 * id. The other holds product types, keyed by "skuType:sku". addOrderId and removeOrderId copy the
 * stored set, change the copy and write it back through saveOrderIds, which drops the entry once
 * the set is empty. saveProductTypes and getProductType build their keys in the same form.
 */
package app.user2

import android.app.Application
import android.content.Context.MODE_PRIVATE
import app.device.isAmazonDevice
import tv.accedo.one.core.model.OneTimePurchase
import tv.accedo.one.core.plugins.interfaces.IapPlugin.OneSkuType

class PurchaseStore(val application: Application) {
    private val orderIdsByUserPrefs =
        application.getSharedPreferences("${application.packageName}:orderIdsByUser", MODE_PRIVATE)

    private val productTypePrefs =
        application.getSharedPreferences("${application.packageName}:productType", MODE_PRIVATE)

    // Purchases
    fun getOrderIds(userId: String): Set<String> {
        // The set returned by getStringSet must not be modified in place, so callers copy it with
        // toMutableSet before they change it.
        return orderIdsByUserPrefs.getStringSet(userId, setOf()) ?: setOf()
    }

    fun getProductType(skuType: OneSkuType, sku: String?): String? {
        val key = "$skuType:$sku"
        // A null sku always gives null, even though the key string was already built.
        return if (sku != null) productTypePrefs.getString(key, null) else null
    }

    fun addOrderId(userId: String, orderId: String) {
        // Adding an ID that is already present leaves the set unchanged, but the set is still
        // written back.
        val orderIds = getOrderIds(userId).toMutableSet()
        orderIds.add(orderId)
        saveOrderIds(userId, orderIds)
    }

    // Stores the user's order IDs; an empty set removes the user's entry
    fun saveOrderIds(userId: String, orderIds: Set<String>) {
        val editor = orderIdsByUserPrefs.edit()

        if (orderIds.isEmpty()) {
            editor.remove(userId)
        } else {
            editor.putStringSet(userId, orderIds)
        }

        editor.apply()
    }

    fun saveProductTypes(oneTimePurchases: List<OneTimePurchase>) {
        if (oneTimePurchases.isEmpty()) {
            return
        }

        val editor = productTypePrefs.edit()
        oneTimePurchases.forEach {
            // On Amazon devices the key uses the Amazon SKU, otherwise the Google product
            // identifier, each under the in-app purchase type that getProductType expects.
            val key =
                "${OneSkuType.IN_APP_PURCHASE}:${if (application.isAmazonDevice()) it.amazon.productSku else it.google.productIdentifier}"
            editor.putString(key, it.type)
        }
        editor.apply()
    }

    fun removeOrderId(userId: String, orderId: String) {
        val orderIds = getOrderIds(userId).toMutableSet()
        orderIds.remove(orderId)
        saveOrderIds(userId, orderIds)
    }

    /**
     * Has the same effect as saveOrderIds with an empty set.
     */
    fun clearOrderIds(userId: String) = orderIdsByUserPrefs.edit().remove(userId).apply()
}
