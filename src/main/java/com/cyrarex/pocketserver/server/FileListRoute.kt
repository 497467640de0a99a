/*
 * Lists one directory of a workspace and responds with its entries, the requested path and the
 * workspace id. Access is checked first; then the personal workspace refuses reserved paths and
 * hides reserved entries when its root is listed.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.SessionStore
import com.cyrarex.pocketserver.storage.StorageException
import io.ktor.http.HttpHeaders
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.ConcurrentHashMap

internal suspend fun RoutingContext.fileListRoute(
    registry: WorkspaceRegistry,
    sessions: SessionStore,
    adminSessions: SessionStore,
    workspaceSessions: SessionStore,
    workspaceSessionIds: ConcurrentHashMap<String, String>,
    pinAuthEnabled: Boolean,
    configStore: ConfigStore
) {
    // Same access check as the EPUB route; a null result ends the handler before any header or
    // path work.
    val access = call.requireWorkspaceAccess(
        workspaces = registry,
        sessions = sessions,
        adminSessions = adminSessions,
        workspaceSessions = workspaceSessions,
        workspaceSessionIds = workspaceSessionIds,
        pinAuthEnabled = pinAuthEnabled,
        synchronize = {
            synchronizeWorkspaceState(registry, configStore, workspaceSessionIds, workspaceSessions)
        }
    ) ?: return
    call.response.headers.append(HttpHeaders.CacheControl, "private, no-store")
    // A missing path parameter lists the root.
    val path = call.request.queryParameters["path"] ?: "/"
    if (access.config.id == "personal" && registry.isReservedPersonalPath(path)) {
        throw StorageException.InvalidPath()
    }
    // 个人空间根目录下隐藏保留路径的条目。
    val hideReservedChildren = access.config.id == "personal" && path.trim('/').isEmpty()
    // Root is any path that trims to empty, such as "/" or "//"; there each entry name gets a
    // leading slash so "notes" is checked as "/notes", and elsewhere nothing is filtered.
    val files = access.storage.list(path)
        .filter { entry -> !hideReservedChildren || !registry.isReservedPersonalPath("/${entry.name}") }
        .map { entry ->
        FileResponse(
            name = entry.name,
            type = entry.type,
            size = entry.size,
            mime = entry.mime,
            modifiedAt = entry.modifiedAt
        )
    }
    call.respond(
        FileListResponse(
            path = path,
            entries = files,
            workspace = access.config.id
        )
    )
}
