/*
 * Saves a PIN digest's salt and hash together under their two keys in one edit.
 */
package com.cyrarex.pocketserver.data

import androidx.datastore.preferences.core.MutablePreferences

import com.cyrarex.pocketserver.security.PinDigest

internal suspend fun MutablePreferences.setPin(digest: PinDigest) {
    set(ConfigStore.PIN_SALT, digest.salt)
    set(ConfigStore.PIN_HASH, digest.hash)
}
