/*
 * Wraps synchronizeWorkspaceState in a suspend lambda that captures the registry, config store and
 * session maps, so a caller can run the same synchronization later without holding those
 * references.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.SessionStore
import java.util.concurrent.ConcurrentHashMap

internal fun workspaceSyncBlock(
    workspaces: WorkspaceRegistry,
    configStore: ConfigStore,
    workspaceSessionIds: ConcurrentHashMap<String, String>,
    workspaceSessions: SessionStore
): suspend () -> Unit = {
    synchronizeWorkspaceState(
        workspaces,
        configStore,
        workspaceSessionIds,
        workspaceSessions
    )
}
