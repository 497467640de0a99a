/*
 * Serializable result of an upload: per-outcome counts plus collected error messages.
 */
package com.cyrarex.pocketserver.server

import kotlinx.serialization.Serializable

@Serializable
data class UploadResponse(
    val uploaded: Int,
    val skipped: Int = 0,
    val failed: Int = 0,
    val errors: List<String> = emptyList(),
)
