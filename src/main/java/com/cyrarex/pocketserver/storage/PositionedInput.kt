/*
 * A stream plus whether it was moved to the requested offset.
 */
package com.cyrarex.pocketserver.storage

import java.io.InputStream

data class PositionedInput(
    val input: InputStream,
    val positioned: Boolean,
)
