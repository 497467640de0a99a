/*
 * Holds internal file attributes, with size and modification time nullable.
 */
package com.cyrarex.pocketserver.storage

internal data class FileMetadata(
    val isDirectory: Boolean,
    val isFile: Boolean,
    val size: Long?,
    val modifiedAt: Long?,
)
