/*
 * Sets the HTTPS enabled flag in the supplied mutable preferences, under a key separate from the
 * HTTP flag.
 */
package com.cyrarex.pocketserver.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setHttpsEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[ConfigStore.HTTPS_ENABLED] = enabled
}
