/*
 * Serializable listing of a path's entries, with a workspace that defaults to "personal".
 */
package com.cyrarex.pocketserver.server

import kotlinx.serialization.Serializable

@Serializable
data class FileListResponse(
    val path: String,
    val entries: List<FileResponse>,
    val workspace: String = "personal"
)
