/*
 * Handles an admin request that disables one workspace. It checks admin access and syncs the
 * registry with the saved config, then rejects unknown ids and the personal workspace. Otherwise
 * it saves enabled = false through the config store, reloads the registry from the saved list, and
 * revokes every session mapped to that workspace.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.PinDigest
import com.cyrarex.pocketserver.security.SessionStore
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.ConcurrentHashMap

suspend fun disableWorkspace(
    context: RoutingContext,
    adminSessions: SessionStore,
    admin: PinDigest?,
    workspaces: WorkspaceRegistry,
    configStore: ConfigStore,
    workspaceSessions: SessionStore,
    workspaceSessionIds: ConcurrentHashMap<String, String>,
) {
    val call = context.call
    if (!call.requireAdmin(adminSessions, admin != null)) return
    synchronizeWorkspaceState(workspaces, configStore, workspaceSessionIds, workspaceSessions)
    val id = call.parameters["id"].orEmpty()
    val workspace = workspaces.find(id)
    // A missing id parameter becomes an empty string, and unknown ids get the same
    // protected-workspace 400 as the personal workspace.
    if (workspace == null || id == "personal") {
        call.respond(
            HttpStatusCode.BadRequest,
            call.apiError("workspace_protected", "error.workspace_protected_disable"),
        )
        return
    }
    val updated = configStore.updateWorkspaces { current ->
        current.map { item -> if (item.id == id) item.copy(enabled = false) else item }
    }
    // Reloading from the list that was just saved keeps the in-memory registry in step with the
    // stored config.
    workspaces.reload(updated)
    // Drop every session that was opened for the disabled workspace.
    workspaceSessions.removeAll(workspaceSessionIds.filterValues { it == id }.keys)
    // Session ids are collected from the map before its entries are removed, so this removal has
    // to come after the session store call above.
    workspaceSessionIds.entries.removeIf { it.value == id }
    call.respond(updated.first { it.id == id }.toResponse())
}
