/*
 * Pairs a workspace configuration with the DirectFileStorage used to access it.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.data.WorkspaceConfig
import com.cyrarex.pocketserver.storage.DirectFileStorage

internal data class WorkspaceAccess(
    val config: WorkspaceConfig,
    val storage: DirectFileStorage,
)
