/*
 * Reports whether the request carries a session token that sessions accepts, using the first valid
 * one.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.security.SessionStore

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.sessionCheck(
    sessions: SessionStore,
    pinAuthEnabled: Boolean,
) {
    val activeToken = call.sessionTokens().firstOrNull(sessions::isValid)
    // The cookie is re-set to the valid token. With PIN auth off, the response says authenticated
    // even when no token is valid.
    if (activeToken != null) call.setSessionCookie(activeToken)
    call.respond(
        SessionResponse(
            authenticated = !pinAuthEnabled || activeToken != null,
            authRequired = pinAuthEnabled,
        ),
    )
}
