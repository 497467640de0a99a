/*
 * Returns a short text summary of one file. The handler checks workspace access, reads the
 * required path query parameter and asks the workspace storage for an HTML summary. It returns the
 * summary's title, description and excerpt as a FileSummaryResponse. Each request builds its own
 * SummaryWorkspaceSync and passes it to the access check as its synchronize step.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.SessionStore
import com.cyrarex.pocketserver.storage.StorageException
import io.ktor.http.HttpHeaders
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.ConcurrentHashMap

class SummaryHandler(
    private val workspaces: WorkspaceRegistry,
    private val sessions: SessionStore,
    private val adminSessions: SessionStore,
    private val workspaceSessions: SessionStore,
    private val workspaceSessionIds: ConcurrentHashMap<String, String>,
    private val pinAuthEnabled: Boolean,
    private val configStore: ConfigStore,
) {
    suspend operator fun invoke(context: RoutingContext) = with(context) {
        val synchronizeWorkspaces = SummaryWorkspaceSync(
            workspaces = workspaces,
            configStore = configStore,
            workspaceSessionIds = workspaceSessionIds,
            workspaceSessions = workspaceSessions,
        )
        // A null result ends the handler with no path read and no summary built.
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
        // The reserved-path guard applies only to the workspace whose id is exactly "personal". A
        // hit throws the same InvalidPath error as a missing path parameter.
        if (access.config.id == "personal" && workspaces.isReservedPersonalPath(path)) {
            throw StorageException.InvalidPath()
        }
        val summary = access.storage.htmlSummary(path)
        // 86400 seconds is one day, and private keeps shared caches from storing the response. The
        // header is appended before respond so it is sent with the body.
        call.response.headers.append(HttpHeaders.CacheControl, "private, max-age=86400")
        call.respond(
            FileSummaryResponse(
                path = path,
                title = summary.title,
                description = summary.description,
                excerpt = summary.excerpt,
            ),
        )
    }
}
