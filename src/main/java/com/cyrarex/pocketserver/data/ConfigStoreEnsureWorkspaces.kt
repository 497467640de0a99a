package com.cyrarex.pocketserver.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref

/**
 * Personal and work get fixed directories and are marked protected; others get
 * store.visibleWorkspaceDirectory.
 */
internal suspend fun ensureWorkspaces(preferences: MutablePreferences, manifestWorkspaces: List<WorkspaceConfig>?, store: ConfigStore, workspaces: Ref.ObjectRef<List<WorkspaceConfig>>) {
    val existing = mergeWorkspaceRecords(manifestWorkspaces.orEmpty(), decodeWorkspaces(preferences[ConfigStore.WORKSPACES_JSON]))
    val defaults = store.defaultWorkspaces()
    // Stored records take precedence; defaults only fill in missing ids.
    workspaces.element = LinkedHashMap<String, WorkspaceConfig>()
        .apply {
            // Blank ids are dropped, and the first record for each id wins.
            existing.forEach { workspace ->
                if (workspace.id.isNotBlank()) putIfAbsent(workspace.id, workspace)
            }
            // Defaults are added after stored records and keep their insertion order.
            defaults.forEach { workspace -> putIfAbsent(workspace.id, workspace) }
        }
        .values
        .map { workspace ->
            when (workspace.id) {
                "personal" -> workspace.copy(relativeDirectory = "个人资料", builtIn = true)
                "work" -> workspace.copy(relativeDirectory = "工作", builtIn = true)
                else -> workspace.copy(relativeDirectory = store.visibleWorkspaceDirectory(workspace))
            }
        }
    val personal = workspaces.element.firstOrNull { it.id == "personal" }
    // Copy the stored PIN onto the personal workspace when it has no password yet.
    if (personal != null && !personal.hasPassword) {
        val salt = preferences[ConfigStore.PIN_SALT]
        val hash = preferences[ConfigStore.PIN_HASH]
        // Both salt and hash must be non-blank before they are copied.
        if (!salt.isNullOrBlank() && !hash.isNullOrBlank()) {
            workspaces.element = workspaces.element.map { workspace -> if (workspace.id == "personal") workspace.copy(passwordSalt = preferences[ConfigStore.PIN_SALT], passwordHash = preferences[ConfigStore.PIN_HASH]) else workspace }
        }
    }
    // Writes when the rebuilt list differs from the stored one (also when nothing was stored, so
    // defaults and manifest records are persisted).
    if (workspaces.element != decodeWorkspaces(preferences[ConfigStore.WORKSPACES_JSON])) {
        preferences[ConfigStore.WORKSPACES_JSON] = encodeWorkspaces(workspaces.element)
    }
}
