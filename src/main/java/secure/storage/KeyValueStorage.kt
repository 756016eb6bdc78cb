/*
 * Declares a suspending key-value store that reads and writes values by KType and signals failures
 * with StorageException.
 */
package secure.storage

import kotlin.reflect.KType

interface KeyValueStorage  {

    class StorageException(message: String, reason: Throwable? = null) : Exception(message, reason)

    suspend fun <T> read(key: String, kType: KType): T
    suspend fun write(key: String, serializable: Any?, kType: KType)
    suspend fun contains(key: String): Boolean
}
