/*
 * Answers a request for a workspace with a redirect, but only after the caller passes the
 * workspace access check. The check is made for path / of the named workspace, and its result is
 * not kept: it serves only as a gate, since a null result returns before any redirect.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.SessionStore
import io.ktor.server.request.uri
import io.ktor.server.response.respondRedirect
import io.ktor.server.routing.RoutingContext
import java.util.concurrent.ConcurrentHashMap

internal class WorkspaceRedirectRoute(
    private val workspaces: WorkspaceRegistry,
    private val sessions: SessionStore,
    private val adminSessions: SessionStore,
    private val workspaceSessions: SessionStore,
    private val workspaceSessionIds: ConcurrentHashMap<String, String>,
    private val pinAuthEnabled: Boolean,
    private val configStore: ConfigStore,
) {
    suspend operator fun invoke(context: RoutingContext) {
        val workspace = context.call.parameters["workspace"].orEmpty()
        context.call.requireWorkspaceAccess(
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
            requestedPath = "/",
        ) ?: return
        // The target is the request URI as returned by appendTrailingSlash, so the client is sent
        // to that form of the same address.
        context.call.respondRedirect(appendTrailingSlash(context.call.request.uri))
    }
}
