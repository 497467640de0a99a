/*
 * Sealed outcome for a byte range: none, invalid, or one valid ByteRange.
 */
package com.cyrarex.pocketserver.server

internal sealed class ByteRangeResult {
    data object None : ByteRangeResult()
    data object Invalid : ByteRangeResult()
    data class Valid(val range: ByteRange) : ByteRangeResult()
}
