/*
 * Returns one text file from a workspace's storage to an admin session as a TextFileResponse,
 * after refreshing workspace state and checking that the requested workspace exists and is
 * enabled.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.PinDigest
import com.cyrarex.pocketserver.security.SessionStore
import com.cyrarex.pocketserver.storage.StorageException

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import java.util.concurrent.ConcurrentHashMap

internal class TextFileHandler(
    private val adminSessions: SessionStore,
    private val admin: PinDigest?,
    private val workspaces: WorkspaceRegistry,
    private val configStore: ConfigStore,
    private val workspaceSessionIds: ConcurrentHashMap<String, String>,
    private val workspaceSessions: SessionStore,
) {
    suspend operator fun invoke(context: RoutingContext) {
        // Ends the handler when requireAdmin returns false; the second argument tells it whether
        // an admin digest is configured at all.
        if (!context.call.requireAdmin(adminSessions, admin != null)) return
        synchronizeWorkspaceState(
            workspaces,
            configStore,
            workspaceSessionIds,
            workspaceSessions,
        )
        // With no "workspace" query parameter, the file is read from "personal".
        val workspaceId = context.call.request.queryParameters["workspace"] ?: "personal"
        val config = workspaces.find(workspaceId)
        // An unknown id and a disabled workspace get the same 404 "workspace_not_found" reply.
        if (config == null || !config.enabled) {
            context.call.respond(HttpStatusCode.NotFound, context.call.apiError("workspace_not_found", "error.workspace_not_found"))
            return
        }
        // A missing "path" parameter raises InvalidPath, the same error used for reserved personal
        // paths.
        val path = context.call.request.queryParameters["path"] ?: throw StorageException.InvalidPath()
        // Reserved paths are rejected only in the personal workspace, so other workspaces skip
        // this check.
        if (config.id == "personal" && workspaces.isReservedPersonalPath(path)) {
            throw StorageException.InvalidPath()
        }
        val storage = workspaces.storage(config)
        val file = storage.readTextFile(path)
        // "private, no-store" tells caches not to keep the file content.
        context.call.response.headers.append(HttpHeaders.CacheControl, "private, no-store")
        // Echoes the path as the client sent it, alongside the name, content, size and
        // modification time from storage.
        context.call.respond(
            TextFileResponse(
                path,
                file.name,
                file.content,
                file.size,
                file.modifiedAt,
            ),
        )
    }

}
