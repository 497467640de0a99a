/*
 * Serves a file from the caller's workspace storage for a browse request, shown inline. The
 * handler first passes the call through requireWorkspaceAccess, which also gets a callback that
 * runs synchronizeWorkspaceState over the registry, config store and workspace session maps. It
 * then rebuilds a slash path from the tail segments, logs it, blocks reserved paths of the
 * personal workspace, and hands the path to respondFile.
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

internal class BrowseRoute(
    private val workspaces: WorkspaceRegistry,
    private val sessions: SessionStore,
    private val adminSessions: SessionStore,
    private val workspaceSessions: SessionStore,
    private val workspaceSessionIds: ConcurrentHashMap<String, String>,
    private val pinAuthEnabled: Boolean,
    private val configStore: ConfigStore,
) {
    suspend operator fun invoke(context: RoutingContext) {
        val access = context.call.requireWorkspaceAccess(
            workspaces = workspaces,
            sessions = sessions,
            adminSessions = adminSessions,
            workspaceSessions = workspaceSessions,
            workspaceSessionIds = workspaceSessionIds,
            pinAuthEnabled = pinAuthEnabled,
            synchronize = {
                synchronizeWorkspaceState(
                    workspaces,
                    configStore,
                    workspaceSessionIds,
                    workspaceSessions,
                )
            },
        ) ?: return
        // Segments [docs, a.txt] give /docs/a.txt; with no segments the path is just /.
        val segments = context.call.parameters.getAll("path").orEmpty()
        val path = "/" + segments.joinToString("/")
        Log.i(
            HTTP_LOG,
            "browse path=$path ifNoneMatch=${context.call.request.headers[HttpHeaders.IfNoneMatch]} referer=${context.call.request.headers[HttpHeaders.Referrer]}",
        )
        // Only the workspace whose id is personal is checked against reserved paths; other
        // workspaces skip this test.
        if (access.config.id == "personal" &&
            workspaces.isReservedPersonalPath(path)
        ) {
            throw StorageException.InvalidPath()
        }
        context.call.respondFile(access.storage, path, ContentDisposition.Inline)
    }
}
