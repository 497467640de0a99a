package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.data.ReadingProgressRecord
import com.cyrarex.pocketserver.security.SessionStore
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.ConcurrentHashMap

internal class ReadingProgressRoute(
    private val workspaces: WorkspaceRegistry,
    private val sessions: SessionStore,
    private val adminSessions: SessionStore,
    private val workspaceSessions: SessionStore,
    private val workspaceSessionIds: ConcurrentHashMap<String, String>,
    private val pinAuthEnabled: Boolean,
    private val configStore: ConfigStore,
) {
    suspend fun RoutingContext.invoke() {
        // The body must be parsed first because the access check needs request.workspace.
        val request = try {
            call.receive<ReadingProgressRequest>()
        } catch (_: Throwable) {
            return call.respond(HttpStatusCode.BadRequest, call.apiError("invalid_request", "error.invalid_request"))
        }
        // A null result ends the handler without sending any further response from here.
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
        // The isFinite checks must come before the clamping below: coerceIn cannot bring NaN or an
        // infinity into range, so such values would otherwise be stored. positionSeconds is never
        // clamped from above, only required to be finite and non-negative.
        if (
            !request.path.isValidReadingProgressPath() ||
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
        // Values are clamped rather than rejected. A scrollRatio of 1.7 is stored as 1.0, and a
        // percent of -5 is stored as 0.0. Location is cut to 240 characters, and the timestamp
        // comes from the server clock.
        val record = ReadingProgressRecord(
            workspaceId = access.config.id,
            path = request.path,
            type = type,
            chapterIndex = request.chapterIndex,
            scrollRatio = request.scrollRatio.coerceIn(0.0, 1.0),
            percent = request.percent.coerceIn(0.0, 100.0),
            positionSeconds = request.positionSeconds,
            location = request.location?.take(240),
            updatedAt = System.currentTimeMillis(),
        )
        configStore.saveReadingProgress(record)
        // Progress differs per session, so caches must not keep it.
        call.response.headers.append(HttpHeaders.CacheControl, "private, no-store")
        call.respond(ReadingProgressResponse(record))
    }
}
