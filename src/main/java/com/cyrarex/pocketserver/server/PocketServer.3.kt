package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.security.SessionStore
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import java.util.concurrent.ConcurrentHashMap

// Resolves the requested workspace and checks the admin, session and workspace cookies against it.
// Responds with an error and returns null when access is refused.
internal suspend fun ApplicationCall.requireWorkspaceAccess(
    workspaces: WorkspaceRegistry,
    sessions: SessionStore,
    adminSessions: SessionStore,
    workspaceSessions: SessionStore,
    workspaceSessionIds: ConcurrentHashMap<String, String>,
    pinAuthEnabled: Boolean,
    synchronize: (suspend () -> Unit)? = null,
    workspaceId: String? = null,
    requestedPath: String? = null,
): WorkspaceAccess? {
    // The hook runs before the lookup, so whatever it changes is visible to find.
    synchronize?.invoke()
    // An explicit workspaceId wins over the query parameter, and both fall back to "personal".
    val id = workspaceId ?: request.queryParameters["workspace"] ?: "personal"
    // let { null } discards the response result so the function returns null after responding.
    val workspace = workspaces.find(id)
        ?: return respondAuthError(
            error = apiError("workspace_not_found", "error.workspace_not_found"),
            status = HttpStatusCode.NotFound,
            workspaceId = id,
        ).let { null }
    // A disabled workspace gets the same 404 as a missing one, so callers cannot tell them apart.
    if (!workspace.enabled) {
        return respondAuthError(
            error = apiError("workspace_not_found", "error.workspace_not_found"),
            status = HttpStatusCode.NotFound,
            workspaceId = id,
        ).let { null }
    }

    // Only the first valid token among the sent cookies is kept and sent back.
    val adminToken = adminTokens().firstOrNull { token -> adminSessions.isValid(token) }
    if (adminToken != null) setAdminCookie(adminToken)

    val personalToken = sessionTokens().firstOrNull { token -> sessions.isValid(token) }
    if (personalToken != null) setSessionCookie(personalToken)

    val workspaceToken = if (id == "personal") {
        null
    } else {
        // A token counts only when it is valid and bound to this exact workspace id.
        workspaceTokens().firstOrNull { token ->
            workspaceSessions.isValid(token) && workspaceSessionIds[token] == id
        }
    }
    if (workspaceToken != null) setWorkspaceCookie(workspaceToken)

    val failure = workspaceAuthFailure(
        id,
        pinAuthEnabled,
        adminToken != null,
        personalToken != null,
        workspaceToken != null,
        workspace.requiresIndependentPassword,
    )
    when (failure) {
        WorkspaceAuthFailure.NEED_PIN -> {
            respondAuthError(
                error = apiError("unauthorized", "error.need_pin"),
                status = HttpStatusCode.Unauthorized,
                workspaceId = id,
            )
            return null
        }

        WorkspaceAuthFailure.NEED_WORKSPACE -> {
            respondAuthError(
                error = apiError("workspace_unauthorized", "error.need_workspace"),
                status = HttpStatusCode.Unauthorized,
                workspaceId = id,
            )
            return null
        }

        null -> Unit
    }

    // The reserved-path check runs after authentication, so refused callers get 401 rather than
    // 400.
    if (id == "personal") {
        val path = requestedPath ?: request.queryParameters["path"] ?: "/"
        if (workspaces.isReservedPersonalPath(path)) {
            respond(HttpStatusCode.BadRequest, apiError("invalid_path", "error.invalid_path"))
            return null
        }
    }

    return WorkspaceAccess(
        workspace,
        workspaces.storage(workspace),
    )
}
