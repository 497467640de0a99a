/*
 * Inclusive byte span whose length counts both ends, e.g. 0..99 gives 100.
 */
package com.cyrarex.pocketserver.server

internal data class ByteRange(
    val start: Long,
    val endInclusive: Long
) {
    val length: Long
        get() = endInclusive - start + 1
}
