package tls.trust

import java.security.cert.X509Certificate
import javax.security.auth.x500.X500Principal

/**
 * A trust root index backed by a set of CA certificates, keyed by their subject.
 */
class BasicTrustRootIndex(vararg caCerts: X509Certificate) : TrustRootIndex {
    /**
     * Keyed by CA subject so that a certificate's issuer finds its candidates directly. Several
     * CAs can share a subject, hence a set.
     */
    val certificatesByIssuer: Map<X500Principal, Set<X509Certificate>> =
        caCerts.fold(mutableMapOf<X500Principal, MutableSet<X509Certificate>>()) { map, current ->
            val key: X500Principal = current.subjectX500Principal
            map.getOrPut(key) { mutableSetOf() }.apply { add(current) }
            map
        }

    override fun findTrustedCertificate(cert: X509Certificate): X509Certificate? {
        // With no CA under that subject, null is returned without any signature check.
        val trustedCerts = certificatesByIssuer[cert.issuerX500Principal] ?: return null

        // Search for a trusted certificate that digitally signed cert and
        // return it.
        for (trustedCert in trustedCerts) {
            try {
                // verify throws when the key did not sign cert, so the next candidate is tried.
                cert.verify(trustedCert.publicKey)
                return trustedCert
            } catch (_: Exception) {
                // Keep going.
            }
        }

        return null
    }

    override fun equals(other: Any?): Boolean {
        // Two indexes are equal when they hold the same certificates.
        return other === this || (other is BasicTrustRootIndex && other.certificatesByIssuer == certificatesByIssuer)
    }

    override fun hashCode(): Int {
        return certificatesByIssuer.hashCode()
    }
}
