/*
 * Keeps a local certificate authority and a server TLS certificate in PKCS12 files in the app's
 * files directory. A random password protects both stores and is saved only in encrypted form,
 * under an AES-GCM key held in the Android Keystore. loadOrCreate runs in a fixed order: it gets
 * the password, then the authority, then the server certificate, because each step needs the one
 * before it. Regeneration cascades downward: a lost password deletes both stores, and a new
 * authority deletes the server store so that a new server certificate is issued and signed by it.
 * The result bundles the server key store with the fingerprints and the authority's PEM.
 */
package com.cyrarex.pocketserver.tls

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import java.io.File
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class CertificateManager(context: Context) {
    private val filesDir = context.applicationContext.filesDir
    private val authorityFile = File(filesDir, AUTHORITY_FILE_NAME)
    private val keyStoreFile = File(filesDir, KEY_STORE_FILE_NAME)
    private val passwordFile = File(filesDir, PASSWORD_FILE_NAME)
    private val legacyCertificateFile = File(filesDir, LEGACY_CERTIFICATE_FILE_NAME)

    fun loadOrCreate(
        dnsNames: List<String>,
        ipAddresses: List<String>,
    ): CertificateMaterial {
        val password = loadOrCreatePassword()
        val authority = loadOrCreateAuthority(password)
        val server = loadOrIssueServer(authority, password, dnsNames, ipAddresses)
        // The old DER file is deleted on every call; if it is already absent, nothing happens.
        legacyCertificateFile.delete()
        return CertificateMaterial(
            keyStore = server.keyStore,
            alias = SERVER_ALIAS,
            fingerprint = SelfSignedCertificateFactory.sha256Fingerprint(server.certificate),
            password = password,
            caPem = SelfSignedCertificateFactory.toPem(authority.certificate),
            caFingerprint = SelfSignedCertificateFactory.sha256Fingerprint(authority.certificate),
        )
    }

    private fun loadOrCreateAuthority(password: CharArray): GeneratedCertificate {
        val existing = loadKeyStore(authorityFile, password, AUTHORITY_ALIAS)
        // An existing authority is reused until its notAfter date has passed; a store that is
        // missing or unreadable comes back null and also leads to a new authority.
        if (existing != null && !existing.certificate.notAfter.before(Date())) return existing

        val generated = SelfSignedCertificateFactory.createAuthority(AUTHORITY_ALIAS, password)
        storeKeyStore(authorityFile, generated.keyStore, password)
        // Removing the server store here stops a server certificate signed by the previous
        // authority from being loaded again.
        keyStoreFile.delete()
        return generated
    }

    private fun loadOrIssueServer(
        authority: GeneratedCertificate,
        password: CharArray,
        dnsNames: List<String>,
        ipAddresses: List<String>,
    ): GeneratedCertificate {
        val existing = loadKeyStore(keyStoreFile, password, SERVER_ALIAS)
        // The stored certificate is kept only if it has not expired, its signature verifies
        // against the current authority's public key (a verify exception counts as failure), and
        // covers accepts it for the requested DNS names and IP addresses. Any failed check leads
        // to a newly issued certificate.
        val usableExisting = existing
            ?.takeIf { !it.certificate.notAfter.before(Date()) }
            ?.takeIf { serverCert ->
                runCatching { serverCert.certificate.verify(authority.certificate.publicKey); true }.getOrDefault(false)
            }
            ?.takeIf { SelfSignedCertificateFactory.covers(it.certificate, dnsNames, ipAddresses) }
        if (usableExisting != null) return usableExisting

        val generated = SelfSignedCertificateFactory.issueServerCertificate(
            authority = authority.keyStore,
            authorityAlias = AUTHORITY_ALIAS,
            authorityPassword = password,
            serverAlias = SERVER_ALIAS,
            serverPassword = password,
            dnsNames = dnsNames,
            ipAddresses = ipAddresses,
        )
        // The new store overwrites the previous file, so the next call loads this certificate.
        storeKeyStore(keyStoreFile, generated.keyStore, password)
        return generated
    }

    /**
     * Returns null when the file is absent, the password is wrong, or the alias has no X.509
     * certificate or private key. An unreadable file is deleted, so the caller regenerates it and
     * writes a fresh store.
     */
    private fun loadKeyStore(file: File, password: CharArray, alias: String): GeneratedCertificate? {
        if (!file.isFile) return null
        return runCatching {
            val keyStore = KeyStore.getInstance("PKCS12")
            file.inputStream().use { input -> keyStore.load(input, password) }
            val certificate = keyStore.getCertificate(alias) as? X509Certificate
                ?: error("missing certificate")
            check(keyStore.getKey(alias, password) != null) { "missing private key" }
            GeneratedCertificate(keyStore, certificate)
        }.getOrElse { cause ->
            Log.w(TAG, "Existing TLS file ${file.name} is unusable; regenerating", cause)
            file.delete()
            null
        }
    }

    private fun storeKeyStore(file: File, keyStore: KeyStore, password: CharArray) {
        file.outputStream().use { output -> keyStore.store(output, password) }
    }

    private fun loadOrCreatePassword(): CharArray {
        val key = wrappingKey()
        if (passwordFile.isFile) {
            val decrypted = runCatching {
                decrypt(key, passwordFile.readBytes()).toString(Charsets.UTF_8).toCharArray()
            }.getOrElse { cause ->
                // Existing CA/server stores are protected by the old password, so
                // regenerate all three files together instead of keeping unreadable artifacts.
                Log.w(TAG, "TLS password unwrap failed; regenerating", cause)
                null
            }
            if (decrypted != null) return decrypted
            passwordFile.delete()
            authorityFile.delete()
            keyStoreFile.delete()
        }

        // Sixteen random bytes become 32 lowercase hex characters, two per byte; for example, byte
        // 0x0a becomes "0a".
        val raw = ByteArray(16).also(SecureRandom()::nextBytes)
        val password = raw.joinToString("") { "%02x".format(it) }.toCharArray()
        val plaintext = String(password).toByteArray(Charsets.UTF_8)
        // Only the encrypted form reaches disk; the plaintext password is returned to the caller.
        passwordFile.writeBytes(encrypt(key, plaintext))
        return password
    }

    /**
     * The AES-256 GCM key is created once under its alias and found by that alias on later calls;
     * it is used inside the Keystore for encrypt and decrypt.
     */
    private fun wrappingKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(PASSWORD_KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                PASSWORD_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    private fun encrypt(key: SecretKey, plaintext: ByteArray): ByteArray {
        // Initializing for encryption without parameters makes the cipher choose a fresh IV. The
        // stored payload is that IV followed by the ciphertext with its GCM tag, and decrypt
        // relies on this layout.
        val cipher = Cipher.getInstance(AES_GCM).apply { init(Cipher.ENCRYPT_MODE, key) }
        return cipher.iv + cipher.doFinal(plaintext)
    }

    private fun decrypt(key: SecretKey, payload: ByteArray): ByteArray {
        // A payload no longer than the IV can't hold any ciphertext. A wrong key or altered bytes
        // make doFinal throw on the tag check, and loadOrCreatePassword catches that.
        require(payload.size > GCM_IV_BYTES) { "encrypted password is truncated" }
        val iv = payload.copyOfRange(0, GCM_IV_BYTES)
        val ciphertext = payload.copyOfRange(GCM_IV_BYTES, payload.size)
        return Cipher.getInstance(AES_GCM).run {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
            doFinal(ciphertext)
        }
    }

    companion object {
        private const val TAG = "PocketServer.TLS"
        private const val AUTHORITY_ALIAS = "pocketserver-ca"
        private const val SERVER_ALIAS = "pocketserver-tls"
        private const val KEY_STORE_FILE_NAME = "pocketserver-tls.p12"
        private const val AUTHORITY_FILE_NAME = "pocketserver-ca.p12"
        private const val LEGACY_CERTIFICATE_FILE_NAME = "pocketserver-certificate.der"
        private const val PASSWORD_FILE_NAME = "pocketserver-tls.pw"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val PASSWORD_KEY_ALIAS = "pocketserver-tls-wrap"
        private const val AES_GCM = "AES/GCM/NoPadding"
        /**
         * Must equal the length of the IV the cipher produces in encrypt, since decrypt splits the
         * payload at this offset.
         */
        private const val GCM_IV_BYTES = 12
        private const val GCM_TAG_BITS = 128
    }
}
