/*
 * Serializable snapshot of IP whitelist and lockout state; the attempt limit defaults to
 * LoginRateLimiter.MAX_FAILURES unless supplied.
 */
package com.cyrarex.pocketserver.server

import kotlinx.serialization.Serializable

@Serializable
data class SecurityStatusResponse(
    val ipWhitelistEnabled: Boolean,
    val allowedIps: List<String> = emptyList(),
    val lockedIps: List<String> = emptyList(),
    val maxPasswordAttempts: Int = LoginRateLimiter.MAX_FAILURES,
)
