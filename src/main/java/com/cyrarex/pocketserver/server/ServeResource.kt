/*
 * Serves a single entry of an EPUB through EpubReader.readResource. It uses the same access check,
 * parameter handling and personal-workspace guard as serveChapter; only the reader call and the
 * caching header differ.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.SessionStore
import com.cyrarex.pocketserver.storage.EpubReader
import com.cyrarex.pocketserver.storage.StorageException
import io.ktor.http.HttpHeaders
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.ConcurrentHashMap

internal suspend fun RoutingContext.serveResource(
    workspaces: WorkspaceRegistry,
    sessions: SessionStore,
    adminSessions: SessionStore,
    workspaceSessions: SessionStore,
    workspaceSessionIds: ConcurrentHashMap<String, String>,
    pinAuthEnabled: Boolean,
    configStore: ConfigStore,
) {
    // A null access result returns before any query parameter is read or storage touched.
    val access = call.requireWorkspaceAccess(
        workspaces = workspaces,
        sessions = sessions,
        adminSessions = adminSessions,
        workspaceSessions = workspaceSessions,
        workspaceSessionIds = workspaceSessionIds,
        pinAuthEnabled = pinAuthEnabled,
        synchronize = { synchronizeWorkspaceState(workspaces, configStore, workspaceSessionIds, workspaceSessions) },
    ) ?: return
    // If either parameter is absent, the request is rejected with InvalidPath before any storage
    // read.
    val bookPath = call.request.queryParameters["book"] ?: throw StorageException.InvalidPath()
    val href = call.request.queryParameters["href"] ?: throw StorageException.InvalidPath()
    // Reserved paths of the personal workspace are never served.
    if (access.config.id == "personal" && workspaces.isReservedPersonalPath(bookPath)) {
        throw StorageException.InvalidPath()
    }
    val resource = EpubReader.readResource(access.storage, bookPath, href)
    // max-age=300 lets the caller's browser reuse these bytes for 300 seconds (five minutes),
    // while private keeps shared caches from storing them, unlike the no-store used for chapters.
    call.response.headers.append(HttpHeaders.CacheControl, "private, max-age=300")
    call.respondBytes(resource.bytes, epubContentType(resource.mediaType, href))
}
