/*
 * Immutable holder pairing a key store and alias with password, fingerprints and byte content.
 */
package com.cyrarex.pocketserver.tls

import java.security.KeyStore

data class CertificateMaterial(
    val keyStore: KeyStore,
    val alias: String,
    val fingerprint: String,
    val password: CharArray,
    val caPem: ByteArray,
    val caFingerprint: String,
)
