package tls.trust

import java.security.cert.X509Certificate

/**
 * An index of trusted root certificates.
 */
interface TrustRootIndex {
    /**
     * Returns a trusted certificate that signed [cert], or null if there is none.
     */
    fun findTrustedCertificate(cert: X509Certificate): X509Certificate?
}
