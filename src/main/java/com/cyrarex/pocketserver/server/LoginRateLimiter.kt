/*
 * Counts failed logins for each client key and locks a key once its failures reach maxFailures.
 * recordFailure updates the count and returns a FailureResult snapshot, and canAttempt checks for
 * a lock. recordSuccess drops an unlocked counter, so only consecutive failures add up. Every
 * public method is synchronized on the instance, so each update to a mutable Attempt happens as
 * one step.
 */
package com.cyrarex.pocketserver.server

import java.util.concurrent.ConcurrentHashMap

/** 内存型登录失败限流器：连续错误达到阈值后锁定当前客户端，直到 clear() 被调用。 */
class LoginRateLimiter(private val maxFailures: Int = MAX_FAILURES) {
    private data class Attempt(var failures: Int = 0, var locked: Boolean = false)
    data class FailureResult(
        val failures: Int,
        val remainingAttempts: Int,
        val locked: Boolean,
        val newlyLocked: Boolean,
        val lockedClientCount: Int,
    )

    private val attempts = ConcurrentHashMap<String, Attempt>()

    init {
        require(maxFailures > 0) { "maxFailures 必须大于 0" }
    }

    @Synchronized
    fun canAttempt(client: String): Boolean = attempts[client]?.locked != true

    @Synchronized
    fun recordFailure(client: String): FailureResult {
        val attempt = attempts.getOrPut(client) { Attempt() }
        // A locked client's count no longer grows, so its failures stay at maxFailures and
        // newlyLocked is false.
        if (attempt.locked) return result(attempt, newlyLocked = false)
        attempt.failures += 1
        // With the default of 3, failures go 1, 2, then 3, which locks the client. Only that call
        // sets newlyLocked, with remainingAttempts at 0.
        val locked = attempt.failures >= maxFailures
        if (locked) attempt.locked = true
        return result(attempt, newlyLocked = locked)
    }

    @Synchronized
    fun recordSuccess(client: String) {
        val attempt = attempts[client]
        // A locked entry is kept, so a success cannot lift a lock.
        if (attempt == null || !attempt.locked) attempts.remove(client)
    }

    @Synchronized
    fun lockedClients(): List<String> = attempts.filterValues { it.locked }.keys.sorted()

    @Synchronized
    fun clear() = attempts.clear()

    private fun result(attempt: Attempt, newlyLocked: Boolean) =
        FailureResult(
            failures = attempt.failures,
            remainingAttempts = (maxFailures - attempt.failures).coerceAtLeast(0),
            locked = attempt.locked,
            newlyLocked = newlyLocked,
            lockedClientCount = attempts.count { it.value.locked },
        )

    companion object { const val MAX_FAILURES = 3 }
}
