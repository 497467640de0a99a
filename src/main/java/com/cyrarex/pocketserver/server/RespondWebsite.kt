/*
 * Serves a file from a workspace's storage for a catch-all website route. The requested path is
 * rebuilt and refused if it is one of the server's own paths. Workspace access is then checked
 * using an inferred workspace id. The file path is scoped under a root directory taken from the
 * Referer header before the file is sent.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.SessionStore

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import java.util.concurrent.ConcurrentHashMap

internal suspend fun RoutingContext.respondWebsite(
    workspaceSessions: SessionStore,
    workspaceSessionIds: ConcurrentHashMap<String, String>,
    workspaces: WorkspaceRegistry,
    sessions: SessionStore,
    adminSessions: SessionStore,
    pinAuthEnabled: Boolean,
    configStore: ConfigStore,
) {
    // The tail segments are joined back into a path. For example, [docs, a.html] gives
    // /docs/a.html, and no segments gives "/".
    val requestedPath = "/" + (call.parameters.getAll("path") ?: emptyList()).joinToString("/")
    // Server paths answer 404 here instead of being looked up in workspace storage.
    if (isPocketServerPath(requestedPath)) {
        call.respond(HttpStatusCode.NotFound, call.apiError("not_found", "error.not_found"))
        return
    }
    val inferredWorkspaceId = call.inferredWebsiteWorkspaceId(workspaceSessions, workspaceSessionIds)
    val access = call.requireWorkspaceAccess(
        workspaces,
        sessions,
        adminSessions,
        workspaceSessions,
        workspaceSessionIds,
        pinAuthEnabled,
        { syncWorkspaceState(workspaces, configStore, workspaceSessionIds, workspaceSessions) },
        inferredWorkspaceId,
        requestedPath,
    ) ?: return
    val storage = access.storage
    val referer = call.request.headers[HttpHeaders.Referrer]
    // When no root can be recovered from the Referer, paths resolve against the storage root "/".
    val rootDirectory = resolveWebsiteRootDirectoryFromReferer(storage, referer, inferredWorkspaceId) ?: "/"
    val targetPath = scopeRootRelativeWebsitePath(requestedPath, rootDirectory)
    call.respondWebsiteFile(storage, targetPath, inferredWorkspaceId)
}
