/*
 * Lists workspaces for a caller with a global session, first synchronizing the registry, config
 * store and workspace session mappings, then sending an uncached public snapshot.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.SessionStore
import io.ktor.http.HttpHeaders
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.ConcurrentHashMap

internal suspend fun RoutingContext.respondWorkspaceList(
    sessions: SessionStore,
    adminSessions: SessionStore,
    pinAuthEnabled: Boolean,
    workspaces: WorkspaceRegistry,
    configStore: ConfigStore,
    workspaceSessionIds: ConcurrentHashMap<String, String>,
    workspaceSessions: SessionStore,
) {
    if (!call.requireGlobalSession(sessions, adminSessions, pinAuthEnabled)) return
    // Sync runs before the snapshot so the list is built from the state it leaves behind.
    synchronizeWorkspaceState(workspaces, configStore, workspaceSessionIds, workspaceSessions)
    call.response.headers.append(HttpHeaders.CacheControl, "private, no-store")
    // Only the public snapshot is mapped to response objects.
    call.respond(WorkspaceListResponse(workspaces.publicSnapshot().map(WorkspaceInfo::toResponse)))
}
