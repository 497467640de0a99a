/*
 * Text file contents as read or written, with the size of its UTF-8 bytes.
 */
package com.cyrarex.pocketserver.storage

data class EditableTextFile(
    val name: String,
    val content: String,
    val size: Long,
    val modifiedAt: Long?
)
