/*
 * Pairs a shared file's descriptor with its metadata and opens a stream starting at a requested
 * offset.
 */
package com.cyrarex.pocketserver.storage

import android.os.ParcelFileDescriptor

/** An opened shared file descriptor and its metadata. */
data class OpenedFile(
    val name: String,
    val size: Long?,
    val mime: String?,
    val modifiedAt: Long? = null,
    val descriptor: ParcelFileDescriptor,
) {
    fun openInputAt(offset: Long): PositionedInput {
        val input = ParcelFileDescriptor.AutoCloseInputStream(descriptor)
        // True for offsets of zero or less, or when seeking the channel succeeded. Otherwise the
        // stream was not moved.
        val positioned = offset <= 0L || runCatching { input.channel.position(offset); true }.getOrElse { false }
        return PositionedInput(input, positioned)
    }

    fun close() {
        // Any exception from closing the descriptor is discarded.
        runCatching { descriptor.close() }
    }
}
