/*
 * Serves JPEG thumbnails and supports conditional requests. It runs the same access check and
 * personal-path guard as the summary handler, then reads path and an optional edge size and asks
 * the workspace storage for a thumbnail. It sets the caching and ETag headers, then answers 304
 * Not Modified when If-None-Match matches and sends the JPEG bytes otherwise.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.SessionStore
import com.cyrarex.pocketserver.storage.StorageException
import com.cyrarex.pocketserver.storage.Thumbnails
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.ConcurrentHashMap

class ThumbnailHandler(
    private val workspaces: WorkspaceRegistry,
    private val sessions: SessionStore,
    private val adminSessions: SessionStore,
    private val workspaceSessions: SessionStore,
    private val workspaceSessionIds: ConcurrentHashMap<String, String>,
    private val pinAuthEnabled: Boolean,
    private val configStore: ConfigStore,
) {
    suspend operator fun invoke(context: RoutingContext) = with(context) {
        val synchronizeWorkspaces = ThumbnailWorkspaceSync(
            workspaces = workspaces,
            configStore = configStore,
            workspaceSessionIds = workspaceSessionIds,
            workspaceSessions = workspaceSessions,
        )
        // A null result returns at once, before any thumbnail work.
        val access = call.requireWorkspaceAccess(
            workspaces = workspaces,
            sessions = sessions,
            adminSessions = adminSessions,
            workspaceSessions = workspaceSessions,
            workspaceSessionIds = workspaceSessionIds,
            pinAuthEnabled = pinAuthEnabled,
            synchronize = synchronizeWorkspaces,
        ) ?: return@with
        val path = call.request.queryParameters["path"] ?: throw StorageException.InvalidPath()
        if (access.config.id == "personal" && workspaces.isReservedPersonalPath(path)) {
            throw StorageException.InvalidPath()
        }
        // A missing or non-integer edge, such as edge=abc, falls back to Thumbnails.TILE_EDGE. Any
        // integer, including 0 or a negative, is passed to storage unchanged.
        val edge = call.request.queryParameters["edge"]?.toIntOrNull() ?: Thumbnails.TILE_EDGE
        val thumbnail = access.storage.thumbnail(path, edge)
        call.response.headers.append(HttpHeaders.CacheControl, "private, max-age=86400")
        // Both headers are added before the If-None-Match check, so a 304 reply carries the same
        // ETag and Cache-Control as a full one. The thumbnail has to be produced first because the
        // request is compared against its etag.
        call.response.headers.append(HttpHeaders.ETag, thumbnail.etag)
        if (call.request.headers[HttpHeaders.IfNoneMatch].matchesEntityTag(thumbnail.etag)) {
            call.respond(HttpStatusCode.NotModified)
            return@with
        }
        call.respondBytes(thumbnail.bytes, ContentType.Image.JPEG)
    }
}
