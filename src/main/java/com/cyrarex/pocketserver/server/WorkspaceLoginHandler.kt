/*
 * Unlocks one named workspace with its password and hands out a workspace session on success. The
 * caller must already hold a global session, and workspace state is synchronized before the
 * lookup. Unknown, disabled, personal or passwordless workspaces are refused before the body is
 * read. Wrong passwords count against the caller's IP in the rate limiter, which may fire the lock
 * callback. A correct password stores the new session id against the workspace id in the shared
 * map and sets the cookie.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.PasswordHasher
import com.cyrarex.pocketserver.security.PinDigest
import com.cyrarex.pocketserver.security.SessionStore

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import java.util.concurrent.ConcurrentHashMap

suspend fun RoutingContext.handleWorkspaceLogin(
    sessions: SessionStore,
    adminSessions: SessionStore,
    pinAuthEnabled: Boolean,
    workspaces: WorkspaceRegistry,
    rateLimiter: LoginRateLimiter,
    onIpLocked: (String, Int) -> Unit,
    workspaceSessions: SessionStore,
    workspaceSessionIds: ConcurrentHashMap<String, String>,
    configStore: ConfigStore,
) {
    if (!call.requireGlobalSession(sessions, adminSessions, pinAuthEnabled)) return
    synchronizeWorkspaceState(workspaces, configStore, workspaceSessionIds, workspaceSessions)
    val id = call.parameters["id"].orEmpty()
    val workspace = workspaces.find(id)
    // The personal workspace cannot be unlocked through this route
    if (workspace == null || !workspace.enabled || id == "personal") {
        call.respond(HttpStatusCode.NotFound, call.apiError("workspace_not_found", "error.workspace_not_found"))
        return
    }
    // A workspace with no password set answers 403 rather than opening without one.
    if (!workspace.hasPassword) {
        call.respond(HttpStatusCode.Forbidden, call.apiError("workspace_locked", "error.workspace_locked"))
        return
    }
    // Any failure to read the body answers 400, and the return inside getOrElse leaves the whole
    // handler.
    val body = runCatching { call.receive<WorkspaceLoginRequest>() }
        .getOrElse {
            call.respond(HttpStatusCode.BadRequest, call.apiError("invalid_request", "error.invalid_request"))
            return
        }
    val ip = call.clientAddress()
    // The limit is checked before the password is tested, so a locked IP gets 429 whether or not
    // its password is right.
    if (!rateLimiter.canAttempt(ip)) {
        call.respond(HttpStatusCode.TooManyRequests, call.apiError("ip_locked", "error.ip_locked"))
        return
    }
    // requireNotNull throws if the salt or hash is null even though hasPassword was true.
    val digest = PinDigest(requireNotNull(workspace.passwordSalt), requireNotNull(workspace.passwordHash))
    if (!PasswordHasher.verify(body.password, digest)) {
        val result = rateLimiter.recordFailure(ip)
        // The same result from recordFailure decides both the lock notice and the failure message.
        notifyIfNewlyLocked(ip, result, onIpLocked)
        call.respond(
            HttpStatusCode.Unauthorized,
            ApiError("invalid_password", call.failureMessage("error.workspace_password", result)),
        )
        return
    }
    rateLimiter.recordSuccess(ip)
    val sessionId = workspaceSessions.create()
    workspaceSessionIds[sessionId] = id
    call.setWorkspaceCookie(sessionId)
    call.respond(SessionResponse(true, sessionId))
}
