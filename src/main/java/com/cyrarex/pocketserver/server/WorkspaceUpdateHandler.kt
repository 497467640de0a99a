package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.data.WorkspaceConfig
import com.cyrarex.pocketserver.data.isInvalidWorkspaceUpdateName
import com.cyrarex.pocketserver.security.PasswordHasher
import com.cyrarex.pocketserver.security.PinDigest
import com.cyrarex.pocketserver.security.SessionStore
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.typeInfo
import java.util.concurrent.ConcurrentHashMap

/**
 * Handles an admin request to change one workspace's name, description, PIN or enabled flag. It
 * saves the change through configStore, reloads the registry, and responds with the updated
 * workspace. Each rejection sets a status, responds with an apiError body and returns early.
 */
suspend fun RoutingContext.handleWorkspaceUpdate(
    adminSessions: SessionStore,
    admin: PinDigest?,
    workspaces: WorkspaceRegistry,
    configStore: ConfigStore,
    workspaceSessions: SessionStore,
    workspaceSessionIds: ConcurrentHashMap<String, String>
) {
    if (!call.requireAdmin(adminSessions, admin != null)) return
    // Brings the registry, stored config and session maps into line before the lookup, so find
    // works on the current workspace list.
    synchronizeWorkspaceState(workspaces, configStore, workspaceSessionIds, workspaceSessions)
    // A missing id parameter becomes an empty string, which then goes through find like any other
    // id.
    val id = call.parameters["id"].orEmpty()
    val workspace = workspaces.find(id)
    if (workspace == null) {
        call.response.status(HttpStatusCode.NotFound)
        call.respond(call.apiError("workspace_not_found", "error.workspace_not_found"))
        return
    }

    // A null body is turned into the same exception a malformed body raises, so both end in one
    // 400 invalid_request reply.
    val request = runCatching {
        call.receiveNullable<WorkspaceUpdateRequest>()
            ?: throw CannotTransformContentToTypeException(typeInfo<WorkspaceUpdateRequest>().kotlinType!!)
    }.getOrElse {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(call.apiError("invalid_request", "error.invalid_request"))
        return
    }

    // Each field is checked only when present; omitted fields keep their stored values in the copy
    // below.
    val nameInvalid = request.name != null && isInvalidWorkspaceUpdateName(id, request.name)
    val passwordInvalid = request.password != null && !PasswordHasher.isValidPassword(request.password)
    if (nameInvalid || passwordInvalid) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(call.apiError("invalid_workspace", "error.invalid_workspace"))
        return
    }

    // The personal workspace cannot be disabled or given a PIN, but its name and description can
    // still change.
    if (id == "personal" && request.enabled == false) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            call.apiError("workspace_protected", "error.workspace_protected_disable")
        )
        return
    }

    if (id == "personal" && request.password != null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            call.apiError("workspace_protected", "error.workspace_protected_pin")
        )
        return
    }

    // When no PIN is sent, both salt and hash are carried over from the stored workspace.
    val password = request.password?.let(PasswordHasher::create)
    // For example, a 300-character description with padding is trimmed first and then cut to its
    // first 240 characters.
    val updated = workspace.copy(
        name = request.name?.trim() ?: workspace.name,
        description = request.description?.trim()?.take(240) ?: workspace.description,
        passwordSalt = password?.salt ?: workspace.passwordSalt,
        passwordHash = password?.hash ?: workspace.passwordHash,
        enabled = request.enabled ?: workspace.enabled
    )
    // Only the entry whose id matches is replaced, and the config that updateWorkspaces returns is
    // passed to workspaces.reload.
    configStore.updateWorkspaces { current ->
        current.map { if (it.id == id) updated else it }
    }.also(workspaces::reload)
    // A new PIN or a disabled workspace invalidates all sessions bound to it
    if (request.password != null || request.enabled == false) {
        // Sessions are removed from the store before their id mappings are deleted, because the
        // mappings are what find the session keys.
        workspaceSessionIds.filterValues { it == id }.keys.let(workspaceSessions::removeAll)
        workspaceSessionIds.entries.removeIf { it.value == id }
    }
    call.respond(updated.toResponse())
}
