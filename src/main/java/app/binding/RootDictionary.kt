package app.binding

import app.util.getOrDefaultValue
import java.io.Serializable

/**
 * Defines a dictionary that has its own root key.
 */
interface RootDictionary : Serializable {
    val rootKey: String
    val dictionary: Any

    /**
     * Returns null for a node that is not a list or an index out of range, and never throws.
     */
    fun getAt(dictionaryNode: Any?, index: Int): Any? {
        return if (dictionaryNode is List<*>) {
            dictionaryNode.getOrNull(index)
        } else {
            null
        }
    }

    /**
     * Returns null for a node that is not a map, and for a missing key.
     */
    fun getByKey(dictionaryNode: Any?, key: String): Any? {
        return if (dictionaryNode is Map<*, *>) {
            (dictionaryNode as Map<String, Any?>).getOrDefaultValue(key, null)
        } else {
            null
        }
    }

    /**
     * Key and index lookups on any node, in the form the getters of the dictionaries chain them:
     * node["links"]["parents"][0]. Missing steps give null.
     */
    operator fun Any?.get(key: String): Any? = getByKey(this, key)

    operator fun Any?.get(index: Int): Any? = getAt(this, index)
}
