/*
 * Serves one stored workspace file as a download attachment. requireWorkspaceAccess runs first and
 * is given a callback that resynchronizes workspace state from the config store. After access is
 * granted, the path query parameter is checked and the opened file is streamed back.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.SessionStore
import com.cyrarex.pocketserver.storage.StorageException
import io.ktor.http.ContentDisposition
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.ConcurrentHashMap

internal suspend fun RoutingContext.downloadFile(
    workspaces: WorkspaceRegistry,
    sessions: SessionStore,
    adminSessions: SessionStore,
    workspaceSessions: SessionStore,
    workspaceSessionIds: ConcurrentHashMap<String, String>,
    pinAuthEnabled: Boolean,
    configStore: ConfigStore,
) {
    // On a null result the handler stops here without sending any response of its own.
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
    // A missing path parameter is reported as an invalid path rather than as a separate error.
    val path = call.request.queryParameters["path"] ?: throw StorageException.InvalidPath()
    // Inside the workspace whose id is personal, paths the registry reserves are refused as
    // invalid.
    if (access.config.id == "personal" && workspaces.isReservedPersonalPath(path)) {
        throw StorageException.InvalidPath()
    }
    call.respondStoredFile(access.storage.openFile(path), ContentDisposition.Attachment)
}
