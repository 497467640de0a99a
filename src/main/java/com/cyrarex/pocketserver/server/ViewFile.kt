/*
 * Serves one stored workspace file for inline display. It runs the same access check, state-sync
 * callback and path checks as the download handler. Unlike that handler, it passes the storage and
 * path to respondFile instead of a file it has already opened.
 */
package com.cyrarex.pocketserver.server

import android.util.Log
import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.SessionStore
import com.cyrarex.pocketserver.storage.StorageException
import io.ktor.http.ContentDisposition
import io.ktor.http.HttpHeaders
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.ConcurrentHashMap

internal suspend fun RoutingContext.viewFile(
    workspaces: WorkspaceRegistry,
    sessions: SessionStore,
    adminSessions: SessionStore,
    workspaceSessions: SessionStore,
    workspaceSessionIds: ConcurrentHashMap<String, String>,
    pinAuthEnabled: Boolean,
    configStore: ConfigStore,
) {
    // A null result ends the handler without sending any response of its own.
    val access = call.requireWorkspaceAccess(
        workspaces = workspaces,
        sessions = sessions,
        adminSessions = adminSessions,
        workspaceSessions = workspaceSessions,
        workspaceSessionIds = workspaceSessionIds,
        pinAuthEnabled = pinAuthEnabled,
        {
            synchronizeWorkspaceState(workspaces, configStore, workspaceSessionIds, workspaceSessions)
        },
    ) ?: return
    // A request without a path parameter fails as an invalid path.
    val path = call.request.queryParameters["path"] ?: throw StorageException.InvalidPath()
    // Reserved paths are hidden only in the workspace with id personal.
    if (access.config.id == "personal" && workspaces.isReservedPersonalPath(path)) {
        throw StorageException.InvalidPath()
    }
    // The If-None-Match value prints as null when the client sent no such header.
    Log.i(HTTP_LOG, "view path=$path ifNoneMatch=${call.request.headers[HttpHeaders.IfNoneMatch]}")
    // Inline disposition asks the browser to show the file rather than save it.
    call.respondFile(access.storage, path, ContentDisposition.Inline)
}
