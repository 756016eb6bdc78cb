/*
 * Stores each value in its own encrypted file under the app's files directory, one file per key. A
 * write encodes the value as JSON with the serializer for its KType, sends it through an
 * ObjectOutputStream and an AES-CBC stream, and puts a fresh 16-byte IV at the front of the file.
 * A read peels the same layers in the same order. Reads and writes hold one Mutex per instance and
 * run on the IO dispatcher, and a failed read or write deletes that key's file.
 */
package secure.storage

import android.content.Context
import app.page.parser.PageResponseParser
import app.util.base64Encode
import app.util.md5Hex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream
import kotlinx.serialization.serializer
import app.logging.Logger
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kotlin.reflect.KType
import secure.storage.KeyValueStorage.StorageException

class SecureFileStorage(context: Context, folder : String = "localCache") : KeyValueStorage {
    private val folder : String = "${context.filesDir.absolutePath}/$folder"
    /**
     * Password and salt come only from the package name, so every instance in the same app derives
     * the same key and can read files written by any other instance.
     */
    private val password : String = ("S${context.packageName}").md5Hex()
    private val salt : String = context.packageName.md5Hex()

    /**
     * Only read and write take this lock; contains and delete do not, and separate instances over
     * the same folder each have their own mutex.
     */
    private val mutex = Mutex()

    override suspend fun <T> read(key: String, kType: KType): T = mutex.withLock {
        return@withLock withContext(Dispatchers.IO) {
            val filename = filename(key)
            // All three start as null so the finally block closes only the streams that were
            // opened, innermost first.
            var (objectStream, cipherInput, unprotectedInput) = listOf<Closeable?>(null,null,null)
            try {
                Logger.debug("READ '$kType' from file '$folder/$filename'")
                // The first 16 bytes of the file are the IV that write placed in front of the
                // ciphertext.
                val iv = ByteArray(16)
                unprotectedInput = FileInputStream("$folder/$filename")
                unprotectedInput.read(iv, 0, 16)
                cipherInput = AesCipher.decryptInput(
                    password,
                    salt,
                    iv,
                    unprotectedInput
                )
                // Mirrors write: this consumes the stream header that ObjectOutputStream wrote,
                // then yields the JSON bytes.
                objectStream = ObjectInputStream(cipherInput)
                // serializer(kType) picks the deserializer at run time; the cast to T is
                // unchecked, so kType must describe T.
                PageResponseParser.DEFAULT_JSON.decodeFromStream(serializer(kType), objectStream) as T
            } catch (e: Exception) {
                Logger.warn("Unable to READ '$kType' from file '$folder/$filename'. Deleting key.")
                // A missing file, corrupt data or a type mismatch all remove the file, so the next
                // contains returns false.
                delete(key)
                throw StorageException("Saved object of type '$kType' for key '$key' not found.", e)
            } finally {
                closeSafely(objectStream)
                closeSafely(cipherInput)
                closeSafely(unprotectedInput)
            }
        }
    }

    override suspend fun write(key: String, serializable: Any?, kType: KType) = mutex.withLock {
        withContext(Dispatchers.IO) {
            val filename = filename(key)
            var (objectStream, cipherOutStream, outStream) = listOf<Closeable?>(null,null,null)

            try {
                Logger.debug("WRITE '$kType' to file '$folder/$filename'")
                val dir = File(folder)
                // mkdir creates only the last path element, inside filesDir.
                if (!dir.exists()) dir.mkdir()
                // A new IV on each write means storing the same value twice produces different
                // file contents.
                val iv = AesCipher.randomIv()
                outStream = FileOutputStream(File(folder, filename))
                outStream.write(iv, 0, 16)
                cipherOutStream = AesCipher.encryptOutput(password, salt, iv, outStream)
                objectStream = ObjectOutputStream(cipherOutStream)
                PageResponseParser.DEFAULT_JSON.encodeToStream(serializer(kType), serializable, objectStream)
                // Closing here writes the cipher's final padded block and closes the file stream
                // before the sync; the finally block then calls close again on streams that are
                // already closed.
                objectStream.close()
                // Reopens the file in append mode only to fsync it, so the finished bytes reach
                // storage before the lock is released.
                FileOutputStream(File(folder, filename), true).use { it.fd.sync() }
            } catch (e: Exception) {
                Logger.warnWithCause(e,"Unable to WRITE '$kType' to file '$folder/$filename'. Deleting key.")
                // The exception is not rethrown: write returns normally to the caller, and
                // afterwards the key is simply absent.
                delete(key)
            } finally {
                closeSafely(objectStream)
                closeSafely(cipherOutStream)
                closeSafely(outStream)
            }
        }
    }

    override suspend fun contains(key: String): Boolean {
        // Checks only that the file exists and takes no lock; a file that exists can still fail to
        // decode in read.
        return File(folder, filename(key)).exists()
    }

    /**
     * Logs a failed close instead of throwing, so one failing close does not skip the remaining
     * ones in a finally block.
     */
    private fun closeSafely(closeable: Closeable?) {
        if (closeable != null) {
            try {
                closeable.close()
            } catch (ex: Exception) {
                Logger.warnException(ex)
            }
        }
    }

    /**
     * Neither suspends nor locks, which lets read and write call it while they hold the mutex.
     */
    fun delete(key: String) {
        val file = File(folder, filename(key))
        if (file.exists()) file.delete()
    }

    /**
     * Write, read, contains and delete all locate files through this name, so changing the mapping
     * would leave existing files unreachable.
     */
    fun filename(key: String): String {
        return "_${key.base64Encode(10)}"
    }
}
