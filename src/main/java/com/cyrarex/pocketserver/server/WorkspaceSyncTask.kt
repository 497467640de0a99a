/*
 * Wraps synchronizeWorkspaceState as a task that takes no arguments, binding the workspace
 * registry, config store, workspace-to-session-id map and session store once at construction.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.SessionStore
import java.util.concurrent.ConcurrentHashMap

class WorkspaceSyncTask(
    private val workspaces: WorkspaceRegistry,
    private val configStore: ConfigStore,
    private val workspaceSessionIds: ConcurrentHashMap<String, String>,
    private val workspaceSessions: SessionStore,
) {
    suspend operator fun invoke() {
        synchronizeWorkspaceState(workspaces, configStore, workspaceSessionIds, workspaceSessions)
    }
}
