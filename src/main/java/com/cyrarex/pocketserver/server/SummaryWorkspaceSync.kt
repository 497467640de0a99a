/*
 * Fits synchronizeWorkspaceState to the suspend () -> Unit shape that requireWorkspaceAccess takes
 * as its synchronize argument. The registry, config store, session-id map and workspace session
 * store are captured once, so every invocation forwards the same four.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.SessionStore
import java.util.concurrent.ConcurrentHashMap

class SummaryWorkspaceSync(
    private val workspaces: WorkspaceRegistry,
    private val configStore: ConfigStore,
    private val workspaceSessionIds: ConcurrentHashMap<String, String>,
    private val workspaceSessions: SessionStore,
) : suspend () -> Unit {
    override suspend fun invoke() {
        synchronizeWorkspaceState(
            workspaces = workspaces,
            configStore = configStore,
            workspaceSessionIds = workspaceSessionIds,
            workspaceSessions = workspaceSessions,
        )
    }
}
