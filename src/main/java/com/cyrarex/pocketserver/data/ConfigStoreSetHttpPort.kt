/*
 * Saves the HTTP port as an Int preference, exactly as the caller passes it.
 */
package com.cyrarex.pocketserver.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setHttpPort(preferences: MutablePreferences, port: Int) {
    preferences[ConfigStore.HTTP_PORT] = port
}
