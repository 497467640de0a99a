/*
 * Maps random session tokens to their expiry time, twelve hours by default, using an injectable
 * clock. Expired entries are dropped lazily when isValid finds them.
 */
package com.cyrarex.pocketserver.security

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

class SessionStore(
    private val lifetimeMillis: Long = 12L * 60L * 60L * 1000L,
    private val now: () -> Long = { System.currentTimeMillis() }
) {
    private val sessions = ConcurrentHashMap<String, Long>()
    private val random = SecureRandom()

    fun create(): String {
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        // 32 random bytes become 64 lowercase hex characters.
        val token = bytes.joinToString("") { "%02x".format(it) }
        sessions[token] = now() + lifetimeMillis
        return token
    }

    fun isValid(token: String?): Boolean {
        if (token.isNullOrBlank()) return false
        val expiresAt = sessions[token] ?: return false
        if (expiresAt <= now()) {
            // Removes the entry only if it still holds this expiry, so a newer value stored for
            // the same token isn't lost.
            sessions.remove(token, expiresAt)
            return false
        }
        return true
    }

    fun isValidAny(tokens: Iterable<String>): Boolean = tokens.any(::isValid)

    fun remove(token: String?) {
        if (token != null) sessions.remove(token)
    }

    fun removeAll(tokens: Iterable<String>) {
        for (token in tokens) remove(token)
    }

    fun clear() {
        sessions.clear()
    }
}
