/*
 * Serializable request carrying new content for a path within a workspace; create defaults to
 * false.
 */
package com.cyrarex.pocketserver.server

import kotlinx.serialization.Serializable

@Serializable
data class TextFileUpdateRequest(
    val workspace: String,
    val path: String,
    val content: String,
    val create: Boolean = false
)
