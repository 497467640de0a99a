/*
 * Inspects an EPUB in a workspace: after the access check passes, it reads the book at the path
 * query parameter and responds with its path, title, author and chapters.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.SessionStore
import com.cyrarex.pocketserver.storage.EpubReader
import com.cyrarex.pocketserver.storage.StorageException
import io.ktor.http.HttpHeaders
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.ConcurrentHashMap

internal suspend fun RoutingContext.epubInspectRoute(
    registry: WorkspaceRegistry,
    sessions: SessionStore,
    adminSessions: SessionStore,
    workspaceSessions: SessionStore,
    workspaceSessionIds: ConcurrentHashMap<String, String>,
    pinAuthEnabled: Boolean,
    configStore: ConfigStore
) {
    // A null result from the access check ends the handler; the synchronize lambda runs
    // synchronizeWorkspaceState over the same registry, config store and session maps.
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

    // No default here: a missing path throws InvalidPath.
    val path = call.request.queryParameters["path"] ?: throw StorageException.InvalidPath()
    // Reserved paths are refused only in the personal workspace.
    if (access.config.id == "personal" && registry.isReservedPersonalPath(path)) {
        throw StorageException.InvalidPath()
    }

    val book = EpubReader.inspect(access.storage, path)
    call.response.headers.append(HttpHeaders.CacheControl, "private, no-store")
    // Chapters keep the reader's order; each is reduced to href, title and media type.
    call.respond(
        EpubResponse(
            path = path,
            title = book.title,
            author = book.author,
            chapters = book.chapters.map { chapter ->
                EpubChapterResponse(
                    href = chapter.href,
                    title = chapter.title,
                    mediaType = chapter.mediaType
                )
            }
        )
    )
}
