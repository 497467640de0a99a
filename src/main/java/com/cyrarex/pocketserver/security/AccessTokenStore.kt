/*
 * Issues a one-time code that, once redeemed, becomes a lasting access token. The pending code and
 * the redeemed set change under the instance lock, while isValid reads the concurrent set without
 * taking it.
 */
package com.cyrarex.pocketserver.security

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

class AccessTokenStore(
    private val random: SecureRandom = SecureRandom()
) {
    private val activeTokens = ConcurrentHashMap.newKeySet<String>()

    private var pendingToken: String? = generateToken()

    @Synchronized
    fun currentToken(): String? = pendingToken

    fun redeem(candidate: String?): Boolean = synchronized(this) {
        // After a successful redeem the pending code is null, so the same code can't be redeemed a
        // second time until rotate issues a new one.
        if (candidate == null || candidate != pendingToken) return false
        pendingToken = null
        activeTokens.add(candidate)
        true
    }

    fun isValid(token: String?): Boolean = token != null && activeTokens.contains(token)

    @Synchronized
    fun rotate(): String {
        var next: String
        do {
            next = generateToken()
        } while (next == pendingToken || activeTokens.contains(next))
        pendingToken = next
        return next
    }

    @Synchronized
    fun clear() {
        pendingToken = null
        activeTokens.clear()
    }

    private fun generateToken(): String = buildString(TOKEN_LENGTH) {
        repeat(TOKEN_LENGTH) {
            // Six picks from a 32-symbol alphabet give 32^6, about 1.07 billion, possible codes.
            append(ALPHABET[random.nextInt(ALPHABET.length)])
        }
    }

    companion object {
        const val TOKEN_LENGTH = 6
        private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    }
}
