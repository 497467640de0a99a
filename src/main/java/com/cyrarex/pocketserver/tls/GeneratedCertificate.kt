/*
 * Pairs a key store with an X.509 certificate as one value.
 */
package com.cyrarex.pocketserver.tls

import java.security.KeyStore
import java.security.cert.X509Certificate

data class GeneratedCertificate(
    val keyStore: KeyStore,
    val certificate: X509Certificate,
)
