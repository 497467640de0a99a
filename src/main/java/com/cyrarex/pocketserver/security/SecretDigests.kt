/*
 * Derives salted PBKDF2-HMAC-SHA256 hashes for PINs and passwords. create draws a fresh 16-byte
 * salt and stores the salt and the 256-bit hash as unpadded URL-safe Base64. verify decodes both,
 * derives again with the stored salt and compares the results in constant time.
 */
package com.cyrarex.pocketserver.security

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object SecretDigests {
    fun create(secret: String): PinDigest {
        val saltBytes = ByteArray(SALT_BYTES)
        SecureRandom().nextBytes(saltBytes)
        val hashBytes = derive(secret, saltBytes)
        return PinDigest(
            salt = encode(saltBytes),
            hash = encode(hashBytes)
        )
    }

    fun verify(secret: String, digest: PinDigest): Boolean {
        // Salt or hash text that can't be decoded yields false instead of an exception.
        val salt = runCatching { decode(digest.salt) }.getOrNull() ?: return false
        val expected = runCatching { decode(digest.hash) }.getOrNull() ?: return false
        val actual = derive(secret, salt)
        return MessageDigest.isEqual(expected, actual)
    }

    private fun derive(secret: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(
            secret.toCharArray(),
            salt,
            ITERATIONS,
            KEY_LENGTH_BITS
        )
        return try {
            SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).encoded
        } finally {
            // Clears the password chars copied into the spec even when derivation throws.
            spec.clearPassword()
        }
    }

    private fun encode(value: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(value)

    private fun decode(value: String): ByteArray =
        Base64.getUrlDecoder().decode(value)

    private const val ALGORITHM = "PBKDF2WithHmacSHA256"
    /**
     * Changing the iteration count or key length makes every stored digest fail verification.
     */
    private const val ITERATIONS = 120_000
    private const val KEY_LENGTH_BITS = 256
    private const val SALT_BYTES = 16
}
