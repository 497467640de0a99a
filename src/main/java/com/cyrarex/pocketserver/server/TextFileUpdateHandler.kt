/*
 * Handles an admin request to write a text file in a workspace and returns the stored file's data.
 * It checks the admin session, runs synchronizeWorkspaceState, parses the body, looks up an
 * enabled workspace and refuses reserved personal paths. Only then does it write through that
 * workspace's storage and reply with the result, marked not cacheable.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.PinDigest
import com.cyrarex.pocketserver.security.SessionStore
import com.cyrarex.pocketserver.storage.StorageException
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.ConcurrentHashMap

internal class TextFileUpdateHandler(
    private val adminSessions: SessionStore,
    private val admin: PinDigest?,
    private val workspaces: WorkspaceRegistry,
    private val configStore: ConfigStore,
    private val workspaceSessionIds: ConcurrentHashMap<String, String>,
    private val workspaceSessions: SessionStore
) {
    suspend operator fun invoke(context: RoutingContext) {
        val call = context.call
        // When requireAdmin returns false the handler stops here; the second argument is true only
        // when an admin PIN digest is configured.
        if (!call.requireAdmin(adminSessions, admin != null)) return
        synchronizeWorkspaceState(
            workspaces,
            configStore,
            workspaceSessionIds,
            workspaceSessions
        )

        val request = try {
            call.receive<TextFileUpdateRequest>()
        } catch (_: Throwable) {
            call.respond(
                HttpStatusCode.BadRequest,
                call.apiError("invalid_request", "error.invalid_request")
            )
            return
        }
        val workspace = workspaces.find(request.workspace)
        // A disabled workspace gets the same 404 as one that does not exist.
        if (workspace == null || !workspace.enabled) {
            call.respond(
                HttpStatusCode.NotFound,
                call.apiError("workspace_not_found", "error.workspace_not_found")
            )
            return
        }
        // Reserved paths of the personal workspace must not be written through this endpoint.
        if (
            workspace.id == "personal" &&
            workspaces.isReservedPersonalPath(request.path)
        ) {
            // Unlike the earlier checks, this one throws instead of responding directly.
            throw StorageException.InvalidPath()
        }
        // The create flag is passed straight to storage, and the reply echoes request.path rather
        // than a path taken from the written file.
        val file = workspaces.storage(workspace).writeTextFile(
            request.path,
            request.content,
            request.create
        )
        // The header has to be added before respond, because respond sends the response.
        call.response.headers.append(HttpHeaders.CacheControl, "private, no-store")
        call.respond(
            TextFileResponse(
                request.path,
                file.name,
                file.content,
                file.size,
                file.modifiedAt
            )
        )
    }
}
