/*
 * Carries an EPUB entry's bytes together with its optional media type.
 */
package com.cyrarex.pocketserver.storage

data class EpubResource(
    val bytes: ByteArray,
    val mediaType: String?,
)
