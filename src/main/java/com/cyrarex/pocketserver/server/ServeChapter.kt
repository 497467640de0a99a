/*
 * Serves one chapter of an EPUB from the caller's workspace as raw bytes. Access is checked first.
 * The "book" and "href" query parameters then pick the book file and the entry inside it, which
 * EpubReader.readChapter loads from that workspace's storage. The content type comes from
 * epubContentType, using the reported media type and the href.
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

internal suspend fun RoutingContext.serveChapter(
    workspaces: WorkspaceRegistry,
    sessions: SessionStore,
    adminSessions: SessionStore,
    workspaceSessions: SessionStore,
    workspaceSessionIds: ConcurrentHashMap<String, String>,
    pinAuthEnabled: Boolean,
    configStore: ConfigStore,
) {
    // The synchronize callback lets workspace and session state be refreshed as part of the check;
    // a null result ends the handler at once.
    val access = call.requireWorkspaceAccess(
        workspaces = workspaces,
        sessions = sessions,
        adminSessions = adminSessions,
        workspaceSessions = workspaceSessions,
        workspaceSessionIds = workspaceSessionIds,
        pinAuthEnabled = pinAuthEnabled,
        synchronize = { synchronizeWorkspaceState(workspaces, configStore, workspaceSessionIds, workspaceSessions) },
    ) ?: return
    // A missing parameter throws the same InvalidPath as a bad path.
    val bookPath = call.request.queryParameters["book"] ?: throw StorageException.InvalidPath()
    val href = call.request.queryParameters["href"] ?: throw StorageException.InvalidPath()
    // Reserved paths of the personal workspace are never served.
    if (access.config.id == "personal" && workspaces.isReservedPersonalPath(bookPath)) {
        throw StorageException.InvalidPath()
    }
    val resource = EpubReader.readChapter(access.storage, bookPath, href)
    // no-store keeps browsers from holding on to chapter bytes at all.
    call.response.headers.append(HttpHeaders.CacheControl, "private, no-store")
    call.respondBytes(resource.bytes, epubContentType(resource.mediaType, href))
}
