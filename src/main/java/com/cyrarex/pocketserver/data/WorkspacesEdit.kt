/*
 * Rewrites the stored workspace list within a preferences edit, handing the transformed list back
 * through result.
 */
package com.cyrarex.pocketserver.data

import androidx.datastore.preferences.core.MutablePreferences

import kotlin.jvm.internal.Ref

internal suspend fun MutablePreferences.updateWorkspaces(
    store: ConfigStore,
    manifest: List<WorkspaceConfig>,
    result: Ref.ObjectRef<List<WorkspaceConfig>>,
    transform: (List<WorkspaceConfig>) -> List<WorkspaceConfig>
) {
    val stored = decodeWorkspaces(get(ConfigStore.WORKSPACES_JSON))
    val merged = mergeWorkspaceRecords(manifest, stored)
    // An empty merge falls back to the store's default workspaces before transform runs.
    val base = merged.ifEmpty { store.defaultWorkspaces() }
    // result holds exactly the list that is then encoded and stored.
    result.element = transform(base)
    set(ConfigStore.WORKSPACES_JSON, encodeWorkspaces(result.element))
}
