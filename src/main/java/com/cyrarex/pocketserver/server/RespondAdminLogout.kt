/*
 * Ends an admin session: revokes the admin tokens the request carries, clears the cookie, and
 * replies as unauthenticated.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.security.PinDigest
import com.cyrarex.pocketserver.security.SessionStore
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondAdminLogout(
    adminSessions: SessionStore,
    admin: PinDigest?,
) {
    // Every token from the request is removed, not only the first, so none of them stays valid
    // afterwards.
    adminSessions.removeAll(call.adminTokens())
    call.clearAdminCookie()
    call.respond(
        SessionResponse(
            authenticated = false,
            configured = admin != null,
        ),
    )
}
