package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.SessionStore
import com.cyrarex.pocketserver.storage.StorageException

import io.ktor.http.HttpHeaders
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import java.util.concurrent.ConcurrentHashMap

internal suspend fun RoutingContext.readingProgressRoute(
    workspaces: WorkspaceRegistry,
    sessions: SessionStore,
    adminSessions: SessionStore,
    workspaceSessions: SessionStore,
    workspaceSessionIds: ConcurrentHashMap<String, String>,
    pinAuthEnabled: Boolean,
    configStore: ConfigStore,
) {
    // Requests without a workspace parameter fall back to "personal".
    val workspaceId = call.request.queryParameters["workspace"] ?: "personal"
    // A null result ends the route here without writing any response.
    val access =
        call.requireWorkspaceAccess(
            workspaces = workspaces,
            sessions = sessions,
            adminSessions = adminSessions,
            workspaceSessions = workspaceSessions,
            workspaceSessionIds = workspaceSessionIds,
            pinAuthEnabled = pinAuthEnabled,
            refreshRegistry = {
                synchronizeWorkspaceState(
                    workspaces = workspaces,
                    configStore = configStore,
                    workspaceSessionIds = workspaceSessionIds,
                    workspaceSessions = workspaceSessions,
                )
            },
            workspaceId = workspaceId,
        ) ?: return
    // A missing path fails the same way as an invalid one.
    val path = call.request.queryParameters["path"] ?: throw StorageException.InvalidPath()
    // The reserved-path check uses the resolved workspace id, so reserved personal paths are
    // rejected only for the personal workspace.
    if (
        !isValidReadingProgressPath(path) ||
        (access.config.id == "personal" && workspaces.isReservedPersonalPath(path))
    ) {
        throw StorageException.InvalidPath()
    }

    // "no-store" stops any cache, including the browser's, from keeping per-workspace progress.
    call.response.headers.append(HttpHeaders.CacheControl, "private, no-store")
    call.respond(
        ReadingProgressResponse(
            progress =
                configStore.readingProgress(
                    workspaceId = access.config.id,
                    path = path,
                ),
        ),
    )
}
