/*
 * An in-memory file body whose ETag is its size and modified time, such as "\"42-0\"" when the
 * time is unknown.
 */
package com.cyrarex.pocketserver.storage

data class CachedFile(
    val name: String,
    val bytes: ByteArray,
    val mime: String?,
    val modifiedAt: Long?
) {
    val size: Long
        get() = bytes.size.toLong()
    val etag: String
        get() = "\"${size}-${modifiedAt ?: 0L}\""
}
