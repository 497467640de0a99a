/*
 * Handles an admin request that creates a workspace. After the admin check and a state sync, it
 * reads the JSON body and validates the trimmed name and password. It answers 409 when the name's
 * directory is taken. Otherwise it hashes the password, appends the new config through the config
 * store, reloads the registry and answers 201. Every failed check responds and returns early, so
 * nothing is saved unless all checks pass.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.data.WorkspaceConfig
import com.cyrarex.pocketserver.data.isValidWorkspaceDirectoryName
import com.cyrarex.pocketserver.security.PasswordHasher
import com.cyrarex.pocketserver.security.PinDigest
import com.cyrarex.pocketserver.security.SessionStore
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.typeOf

internal suspend fun RoutingContext.createWorkspaceRoute(
    adminSessions: SessionStore,
    admin: PinDigest?,
    workspaces: WorkspaceRegistry,
    configStore: ConfigStore,
    workspaceSessionIds: ConcurrentHashMap<String, String>,
    workspaceSessions: SessionStore,
) {
    // The second argument tells requireAdmin whether an admin PIN digest is configured at all.
    if (!call.requireAdmin(adminSessions, admin != null)) return
    synchronizeWorkspaceState(workspaces, configStore, workspaceSessionIds, workspaceSessions)
    // Any failure to read the body (including an empty one) is reported as an invalid request
    val request = try {
        call.receiveNullable<WorkspaceCreateRequest>()
            ?: throw CannotTransformContentToTypeException(typeOf<WorkspaceCreateRequest>())
    } catch (e: Throwable) {
        call.respond(HttpStatusCode.BadRequest, call.apiError("invalid_request", "error.invalid_request"))
        return
    }
    // The name is trimmed before validation, so " docs " is checked, stored and used as the
    // directory as "docs".
    val name = request.name.trim()
    if (!isValidWorkspaceDirectoryName(name) || !PasswordHasher.isValidPassword(request.password)) {
        call.respond(HttpStatusCode.BadRequest, call.apiError("invalid_workspace", "error.invalid_workspace"))
        return
    }
    if (!workspaces.isWorkspaceDirectoryAvailable(name)) {
        call.respond(HttpStatusCode.Conflict, call.apiError("workspace_name_taken", "error.workspace_name_taken"))
        return
    }
    val id = workspaces.createWorkspaceId()
    val digest = PasswordHasher.create(request.password)
    // The description is trimmed and cut to its first 240 characters, and relativeDirectory is the
    // same trimmed name.
    val workspace = WorkspaceConfig(
        id = id,
        name = name,
        description = request.description.trim().take(240),
        relativeDirectory = name,
    ).copy(passwordSalt = digest.salt, passwordHash = digest.hash)
    val updated = configStore.updateWorkspaces { it + workspace }
    // The registry is rebuilt from the list the store returns, which keeps it in step with what
    // was saved.
    workspaces.reloadAndPrepare(updated)
    call.respond(HttpStatusCode.Created, workspace.toResponse())
}
