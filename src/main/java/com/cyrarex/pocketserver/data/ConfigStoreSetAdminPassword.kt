/*
 * Stores an admin PinDigest in the mutable preferences passed in, as its salt and its hash under
 * two separate ConfigStore keys.
 */
package com.cyrarex.pocketserver.data

import androidx.datastore.preferences.core.MutablePreferences
import com.cyrarex.pocketserver.security.PinDigest

internal suspend fun setAdminPassword(preferences: MutablePreferences, digest: PinDigest) {
    preferences[ConfigStore.ADMIN_SALT] = digest.salt
    preferences[ConfigStore.ADMIN_HASH] = digest.hash
}
