/*
 * Describes one listed file entry, with size, MIME type and modification time nullable.
 */
package com.cyrarex.pocketserver.storage

data class FileEntry(
    val name: String,
    val type: String,
    val size: Long?,
    val mime: String?,
    val modifiedAt: Long?,
)
