/*
 * Holds a secret's salt and derived hash as Base64url text.
 */
package com.cyrarex.pocketserver.security

data class PinDigest(
    val salt: String,
    val hash: String
)
