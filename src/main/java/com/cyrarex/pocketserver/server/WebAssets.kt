/*
 * Bundles the raw bytes of six web assets into one value.
 */
package com.cyrarex.pocketserver.server

internal data class WebAssets(
    val index: ByteArray,
    val admin: ByteArray,
    val app: ByteArray,
    val i18n: ByteArray,
    val styles: ByteArray,
    val vue: ByteArray,
)
