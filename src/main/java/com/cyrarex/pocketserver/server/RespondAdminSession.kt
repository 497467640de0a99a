/*
 * Reports the admin session state, refreshing the cookie with the first valid admin token the
 * request carries.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.security.PinDigest
import com.cyrarex.pocketserver.security.SessionStore
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondAdminSession(
    adminSessions: SessionStore,
    admin: PinDigest?,
) {
    // Refresh the admin cookie with the first still-valid admin token, if any.
    val adminToken = call.adminTokens().firstOrNull(adminSessions::isValid)
    if (adminToken != null) call.setAdminCookie(adminToken)
    // Authenticated needs both a configured PIN and a valid token, so a valid token with no PIN
    // set reports false.
    call.respond(
        SessionResponse(
            authenticated = admin != null && adminToken != null,
            authRequired = true,
            configured = admin != null,
        ),
    )
}
