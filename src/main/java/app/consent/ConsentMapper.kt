package app.consent

import android.util.Base64
import app.consent.model.ConsentData
import tv.accedo.one.core.consentmanagement.models.CCPA

/**
 * Maps consent ids to the names the backend knows them by, and reads IAB consent strings.
 */
object ConsentMapper {
    /** The name of purpose id in purposeIds, or null for a purpose without one. */
    fun mapPurpose(purposeIds: Map<Int, String>, id: Int): String? = purposeIds[id]

    /** The US privacy string of a CCPA choice, as stored under IABUSPrivacy_String. */
    fun encode(ccpa: CCPA): String = ccpa.encode()

    /**
     * The TCF v2 purposes (1-24) the user consented to in the core segment of tcString; empty for
     * a missing or unreadable string.
     */
    fun allowedPurposes(tcString: String?): List<Int> {
        val bits = coreBits(tcString) ?: return emptyList()
        return (1..PURPOSE_BITS).filter { bits.bit(PURPOSES_OFFSET + it - 1) }
    }

    /**
     * The vendor entry of vendorId (an IAB vendor id) in tcString: allowed when the vendor has
     * consent, with the string's purpose consents. Null when the string can't be read or the id is
     * not a number (custom vendor ids are not carried by TC strings).
     */
    fun findVendor(tcString: String?, vendorId: String): ConsentData.Vendor? {
        val id = vendorId.toIntOrNull() ?: return null
        val bits = coreBits(tcString) ?: return null
        val purposes = (1..PURPOSE_BITS).associateWith { bits.bit(PURPOSES_OFFSET + it - 1) }
        return ConsentData.Vendor(vendorId, gdprConsents = purposes, allowed = vendorConsents(bits).contains(id))
    }

    fun findConsent(tcString: String?, vendorId: String): ConsentData.Vendor? = findVendor(tcString, vendorId)

    private fun vendorConsents(bits: Bits): Set<Int> {
        val maxVendorId = bits.int(MAX_VENDOR_OFFSET, 16)
        var pos = MAX_VENDOR_OFFSET + 16
        val isRange = bits.bit(pos++)
        if (!isRange) return (1..maxVendorId).filter { bits.bit(pos + it - 1) }.toSet()
        val result = mutableSetOf<Int>()
        val entries = bits.int(pos, 12)
        pos += 12
        repeat(entries) {
            val isARange = bits.bit(pos++)
            val start = bits.int(pos, 16)
            pos += 16
            if (isARange) {
                result.addAll(start..bits.int(pos, 16))
                pos += 16
            } else {
                result.add(start)
            }
        }
        return result
    }

    private fun coreBits(tcString: String?): Bits? {
        val core = tcString?.substringBefore('.')?.takeIf { it.isNotBlank() } ?: return null
        return try {
            Bits(Base64.decode(core, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
        } catch (e: IllegalArgumentException) {
            null
        }?.takeIf { it.size > MAX_VENDOR_OFFSET + 17 }
    }

    private class Bits(private val bytes: ByteArray) {
        val size = bytes.size * 8
        fun bit(index: Int): Boolean =
            index < size && (bytes[index / 8].toInt() shr (7 - index % 8)) and 1 == 1

        fun int(index: Int, length: Int): Int =
            (0 until length).fold(0) { acc, i -> (acc shl 1) or (if (bit(index + i)) 1 else 0) }
    }

    private const val PURPOSES_OFFSET = 152
    private const val PURPOSE_BITS = 24
    private const val MAX_VENDOR_OFFSET = 213
}
