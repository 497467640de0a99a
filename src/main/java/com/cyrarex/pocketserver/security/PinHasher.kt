/*
 * Restricts PINs to 6 to 12 digit characters before hashing or verifying them with SecretDigests;
 * verify returns false for an invalid PIN instead of throwing.
 */
package com.cyrarex.pocketserver.security

object PinHasher {
    fun isValidPin(pin: String): Boolean =
        pin.length in 6..12 && pin.all(Char::isDigit)

    fun create(pin: String): PinDigest {
        require(isValidPin(pin)) { "PIN 必须是 6 到 12 位数字" }
        return SecretDigests.create(pin)
    }

    fun verify(pin: String, digest: PinDigest): Boolean {
        if (!isValidPin(pin)) return false
        return SecretDigests.verify(pin, digest)
    }
}
