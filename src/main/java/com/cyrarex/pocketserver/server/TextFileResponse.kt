/*
 * Serializable holder for a text file's path, name, content and size; modifiedAt defaults to null.
 */
package com.cyrarex.pocketserver.server

import kotlinx.serialization.Serializable

@Serializable
data class TextFileResponse(
    val path: String,
    val name: String,
    val content: String,
    val size: Long,
    val modifiedAt: Long? = null
)
