/*
 * Ends the caller's sessions. It removes every session and workspace token in the request from
 * their stores and from workspaceSessionIds, then clears both cookies.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.security.SessionStore

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import java.util.concurrent.ConcurrentHashMap

suspend fun RoutingContext.logout(
    sessions: SessionStore,
    workspaceSessions: SessionStore,
    workspaceSessionIds: ConcurrentHashMap<String, String>,
    pinAuthEnabled: Boolean,
) {
    sessions.removeAll(call.sessionTokens())
    workspaceSessions.removeAll(call.workspaceTokens())
    call.workspaceTokens().forEach { workspaceSessionIds.remove(it) }
    call.clearSessionCookie()
    call.clearWorkspaceCookie()
    // With PIN auth off, a logged-out client is still reported as authenticated.
    call.respond(
        SessionResponse(
            authenticated = !pinAuthEnabled,
            authRequired = pinAuthEnabled,
        ),
    )
}
