/*
 * Serializable record pairing a format version, defaulting to WORKSPACE_MANIFEST_VERSION, with a
 * workspace list, empty by default.
 */
package com.cyrarex.pocketserver.data

import kotlinx.serialization.Serializable

@Serializable
internal data class WorkspaceManifest(
    val version: Int = WORKSPACE_MANIFEST_VERSION,
    val workspaces: List<WorkspaceConfig> = emptyList(),
)
