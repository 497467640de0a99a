/*
 * Serializable wrapper that returns workspaces inside a single workspaces field.
 */
package com.cyrarex.pocketserver.server

import kotlinx.serialization.Serializable

@Serializable
data class WorkspaceListResponse(val workspaces: List<WorkspaceResponse>)
