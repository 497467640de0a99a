/*
 * Serves a file of a named workspace through respondWebsiteFile after an access check. The
 * workspace id and slash path come from the route parameters and are read before the check, so
 * both can be passed to requireWorkspaceAccess as workspaceId and requestedPath; a null result
 * ends the handler.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.SessionStore
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.ConcurrentHashMap

internal class WebsiteFileRoute(
    private val workspaces: WorkspaceRegistry,
    private val sessions: SessionStore,
    private val adminSessions: SessionStore,
    private val workspaceSessions: SessionStore,
    private val workspaceSessionIds: ConcurrentHashMap<String, String>,
    private val pinAuthEnabled: Boolean,
    private val configStore: ConfigStore,
) {
    suspend operator fun invoke(context: RoutingContext) {
        // A missing workspace parameter becomes an empty id rather than null.
        val workspace = context.call.parameters["workspace"].orEmpty()
        val segments = context.call.parameters.getAll("path").orEmpty()
        val path = "/" + segments.joinToString("/")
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
            workspaceId = workspace,
            requestedPath = path,
        ) ?: return
        // The same path and workspace id that passed the check are the ones served.
        context.call.respondWebsiteFile(access.storage, path, workspace)
    }
}
