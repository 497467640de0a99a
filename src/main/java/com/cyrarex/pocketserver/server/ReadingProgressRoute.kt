/*
 * Serves reading and playback progress for one file path within a workspace, with one handler that
 * reads it and one that stores it. Both handlers first resolve workspace access through
 * requireWorkspaceAccess, handing it a callback that runs synchronizeWorkspaceState with the same
 * registry, config store and session maps. Both then reject invalid paths, and reserved paths in
 * the personal workspace, before touching ConfigStore. Both responses are marked private,
 * no-store.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.data.ReadingProgressRecord
import com.cyrarex.pocketserver.security.SessionStore
import com.cyrarex.pocketserver.storage.StorageException

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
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
    // When the query has no workspace parameter, the personal workspace is used.
    val workspaceId = call.request.queryParameters["workspace"] ?: "personal"
    // A null result means access was refused, and the handler returns without responding any
    // further.
    val access =
        call.requireWorkspaceAccess(
            workspaces = workspaces,
            sessions = sessions,
            adminSessions = adminSessions,
            workspaceSessions = workspaceSessions,
            workspaceSessionIds = workspaceSessionIds,
            pinAuthEnabled = pinAuthEnabled,
            synchronize = {
                synchronizeWorkspaceState(
                    workspaces = workspaces,
                    configStore = configStore,
                    workspaceSessionIds = workspaceSessionIds,
                    workspaceSessions = workspaceSessions,
                )
            },
            workspaceId = workspaceId,
        ) ?: return
    // A missing path throws the same InvalidPath as a malformed one.
    val path = call.request.queryParameters["path"] ?: throw StorageException.InvalidPath()
    if (
        !isValidReadingProgressPath(path) ||
        (access.config.id == "personal" && workspaces.isReservedPersonalPath(path))
    ) {
        throw StorageException.InvalidPath()
    }

    // Progress is per-user state, so this header keeps shared and browser caches from storing it.
    call.response.headers.append(HttpHeaders.CacheControl, "private, no-store")
    call.respond(
        ReadingProgressResponse(
            progress =
                configStore.readingProgress(
                    workspace = access.config.id,
                    path = path,
                ),
        ),
    )
}

/**
 * Holds the dependencies for the update handler, and invoke runs it once per request.
 */
internal class ReadingProgressUpdateRoute(
    private val workspaces: WorkspaceRegistry,
    private val sessions: SessionStore,
    private val adminSessions: SessionStore,
    private val workspaceSessions: SessionStore,
    private val workspaceSessionIds: ConcurrentHashMap<String, String>,
    private val pinAuthEnabled: Boolean,
    private val configStore: ConfigStore,
) {
    suspend operator fun invoke(context: RoutingContext): Unit = with(context) {
        // Any failure to parse the body returns invalid_request before workspace access is checked
        // at all.
        val request = try {
            call.receive<ReadingProgressRequest>()
        } catch (_: Throwable) {
            return call.respond(HttpStatusCode.BadRequest, call.apiError("invalid_request", "error.invalid_request"))
        }
        val access = call.requireWorkspaceAccess(
            workspaces,
            sessions,
            adminSessions,
            workspaceSessions,
            workspaceSessionIds,
            pinAuthEnabled,
            { synchronizeWorkspaceState(workspaces, configStore, workspaceSessionIds, workspaceSessions) },
            request.workspace,
        ) ?: return
        val type = request.type
        // NaN or infinite numbers are rejected here, as are a negative position or chapter and any
        // type other than ebook or video. scrollRatio and percent may still be out of range
        // because they are clamped below.
        if (
            !isValidReadingProgressPath(request.path) ||
            access.config.id == "personal" && workspaces.isReservedPersonalPath(request.path) ||
            !setOf("ebook", "video").contains(type) ||
            !request.scrollRatio.isFinite() ||
            !request.percent.isFinite() ||
            !request.positionSeconds.isFinite() ||
            request.positionSeconds < 0 ||
            request.chapterIndex < 0
        ) {
            return call.respond(
                HttpStatusCode.BadRequest,
                call.apiError("invalid_progress", "error.invalid_progress"),
            )
        }
        // With a scrollRatio of 1.4 and a percent of -5, the record stores 1.0 and 0.0. Location
        // keeps at most its first 240 characters, and updatedAt uses the server clock rather than
        // a client value.
        val record = ReadingProgressRecord(
            workspace = access.config.id,
            path = request.path,
            type = type,
            chapterIndex = request.chapterIndex,
            scrollRatio = request.scrollRatio.coerceIn(0.0, 1.0),
            percent = request.percent.coerceIn(0.0, 100.0),
            positionSeconds = request.positionSeconds,
            location = request.location?.take(240),
            updatedAt = System.currentTimeMillis(),
        )
        // The record is saved before responding, and the reply echoes the clamped record rather
        // than the raw request.
        configStore.saveReadingProgress(record)
        call.response.headers.append(HttpHeaders.CacheControl, "private, no-store")
        call.respond(ReadingProgressResponse(record))
    }
}
