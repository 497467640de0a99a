/*
 * Returns the whitelist setting, the allowed IPs and the currently locked clients, but only to
 * callers who pass the admin check.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.security.PinDigest
import com.cyrarex.pocketserver.security.SessionStore
import io.ktor.http.HttpHeaders
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondSecurityStatus(
    adminSessions: SessionStore,
    admin: PinDigest?,
    ipWhitelistEnabled: Boolean,
    ipWhitelist: Set<String>,
    rateLimiter: LoginRateLimiter,
) {
    // A false result stops the handler before any security data is sent.
    if (!call.requireAdmin(adminSessions, admin != null)) return
    // no-store keeps the whitelist and lockout list out of browser and shared caches.
    call.response.headers.append(HttpHeaders.CacheControl, "private, no-store")
    call.respond(
        SecurityStatusResponse(
            ipWhitelistEnabled = ipWhitelistEnabled,
            allowedIps = ipWhitelist.toList(),
            lockedIps = rateLimiter.lockedClients(),
        ),
    )
}
