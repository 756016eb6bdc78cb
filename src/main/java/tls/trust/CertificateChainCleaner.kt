package tls.trust

import tls.platform.Platform
import java.security.cert.Certificate
import javax.net.ssl.X509TrustManager

/**
 * Cleans up a certificate chain presented for a host.
 */
abstract class CertificateChainCleaner {

    /**
     * Returns the cleaned chain of certificates for [chain] presented by [hostname].
     */
    abstract fun clean(chain: List<Certificate>, hostname: String): List<Certificate>?

    companion object Default {
        /**
         * Returns the chain cleaner for a client that wishes to validate certificates using `trustManager`.
         */
        fun forTrustManager(trustManager: X509TrustManager): CertificateChainCleaner {
            // The current Platform picks the cleaner implementation for this trust manager; a new
            // cleaner is built on each call.
            return Platform.get().buildCertificateChainCleaner(trustManager)
        }
    }
}
