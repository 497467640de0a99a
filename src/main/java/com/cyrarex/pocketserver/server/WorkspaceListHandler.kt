/*
 * Serves the admin list of workspaces: it checks admin access, brings the workspace registry in
 * line with the config store and the workspace session maps, then responds with an admin snapshot
 * of every registered workspace.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.PinDigest
import com.cyrarex.pocketserver.security.SessionStore
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.ConcurrentHashMap

internal suspend fun RoutingContext.workspaceListHandler(
    adminSessions: SessionStore,
    admin: PinDigest?,
    workspaces: WorkspaceRegistry,
    configStore: ConfigStore,
    workspaceSessionIds: ConcurrentHashMap<String, String>,
    workspaceSessions: SessionStore,
) {
    // The second argument only says whether an admin PIN digest is set; a false result ends the
    // handler before anything is synchronized or sent here.
    if (!call.requireAdmin(adminSessions, admin != null)) {
        return
    }
    // This runs before the snapshot so the listed workspaces reflect the current config and
    // session state.
    synchronizeWorkspaceState(workspaces, configStore, workspaceSessionIds, workspaceSessions)
    call.respond(WorkspaceListResponse(workspaces.adminSnapshot().map { it.toResponse() }))
}
