/*
 * Accepts admin passwords of 6 to 64 characters that have no control characters and are not all
 * whitespace, then hashes or checks them through SecretDigests.
 */
package com.cyrarex.pocketserver.security

object PasswordHasher {
    fun isValidPassword(password: String): Boolean {
        val length = password.length
        return length in 6..64 &&
            password.none(Char::isISOControl) &&
            password.any { !it.isWhitespace() }
    }

    fun create(password: String): PinDigest {
        require(isValidPassword(password)) { "管理员密码必须是 6 到 64 个字符" }
        return SecretDigests.create(password)
    }

    fun verify(password: String, digest: PinDigest): Boolean {
        // Invalid input returns false before any key derivation.
        if (!isValidPassword(password)) return false
        return SecretDigests.verify(password, digest)
    }
}
