/*
 * Builds AES/CBC streams with PKCS5 padding that encrypt or decrypt data, keyed either by a ready
 * key or by a key derived from a password and salt. The password methods run deriveKey first and
 * pass its result to the matching create method. Failures in key derivation or cipher setup are
 * logged and returned as null rather than thrown, so callers must check for a null stream.
 */
package secure.storage

import app.logging.Logger
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.SecureRandom
import java.security.spec.KeySpec
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object AesCipher {

    fun decryptInput(
        password: String,
        salt: String,
        iv: ByteArray,
        inStream: InputStream,
    ): CipherInputStream? {
        // The key from deriveKey, which may be null, goes to init without a check.
        return createDecryptStream(deriveKey(password, salt), iv, inStream)
    }

    fun createDecryptStream(
        secretKey: SecretKey?,
        iv: ByteArray,
        inStream: InputStream
    ): CipherInputStream? {
        return try {
            // AES has a 16-byte block, so CBC needs a 16-byte IV; the exception is thrown inside
            // the try, so a wrong length is logged and returns null like any other setup failure.
            if (iv.size != 16) {
                throw InvalidKeyException("Invalid IV length. IV should be exactly 16 bytes long.")
            }
            // The returned stream decrypts as it is read; padding is checked and stripped when the
            // end of the input is reached.
            Cipher.getInstance("AES/CBC/PKCS5Padding")
                .apply { init(Cipher.DECRYPT_MODE, secretKey, IvParameterSpec(iv)) }
                .let { CipherInputStream(inStream, it) }
        } catch (ex: Exception) {
            Logger.error(ex)
            null
        }
    }

    // Encryption Section
    fun encryptOutput(
        password: String,
        salt: String,
        iv: ByteArray,
        outStream: OutputStream,
    ): CipherOutputStream? {
        return createEncryptStream(deriveKey(password, salt), iv, outStream)
    }

    fun createEncryptStream(
        secretKey: SecretKey?,
        iv: ByteArray,
        outStream: OutputStream,
    ): CipherOutputStream? {
        return try {
            if (iv.size != 16) {
                throw InvalidKeyException("Invalid IV length. IV should be exactly 16 bytes long.")
            }
            // Output is encrypted in 16-byte blocks, and the final padded block is written only
            // when the stream is closed.
            Cipher.getInstance("AES/CBC/PKCS5Padding")
                .apply { init(Cipher.ENCRYPT_MODE, secretKey, IvParameterSpec(iv)) }
                .let { CipherOutputStream(outStream, it) }
        } catch (ex: Exception) {
            Logger.error(ex)
            null
        }
    }

    /**
     * Returns one AES block of fresh random bytes for use as a CBC IV; each call creates its own
     * SecureRandom.
     */
    fun randomIv(): ByteArray {
        return SecureRandom()
            .let { rnd -> ByteArray(16).also(rnd::nextBytes) }
    }

    /**
     * PBKDF2 with HMAC-SHA1 runs 1024 iterations to produce 256 bits, which become an AES key; the
     * salt is the string's UTF-8 bytes, so the same password and salt always give the same key.
     */
    fun deriveKey(password: String, salt: String): SecretKey? {
        return try {
            val factory: SecretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            val spec: KeySpec = PBEKeySpec(
                password.toCharArray(),
                salt.toByteArray(Charset.forName("UTF-8")),
                1024,
                256
            )
            factory
                .generateSecret(spec)
                .encoded
                .let { SecretKeySpec(it, "AES") }
        } catch (ex: Exception) {
            Logger.error(ex)
            null
        }
    }
}
