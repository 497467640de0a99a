/*
 * Passes its arguments unchanged, in the same order, to synchronizeWorkspaceState. It gives
 * respondWebsite a suspend function it can wrap in the lambda handed to requireWorkspaceAccess.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.SessionStore

import java.util.concurrent.ConcurrentHashMap

internal suspend fun syncWorkspaceState(
    workspaces: WorkspaceRegistry,
    configStore: ConfigStore,
    workspaceSessionIds: ConcurrentHashMap<String, String>,
    workspaceSessions: SessionStore,
) {
    synchronizeWorkspaceState(workspaces, configStore, workspaceSessionIds, workspaceSessions)
}
