package com.cyrarex.pocketserver.storage

/**
 * Thumbnail image [bytes] together with the [etag] they are served under.
 */
data class FileThumbnail(
    val bytes: ByteArray,
    val etag: String,
)
