/*
 * Serializable file entry with a required name and type; size, MIME type and modification time
 * default to null.
 */
package com.cyrarex.pocketserver.server

import kotlinx.serialization.Serializable

@Serializable
data class FileResponse(
    val name: String,
    val type: String,
    val size: Long? = null,
    val mime: String? = null,
    val modifiedAt: Long? = null,
)
