/*
 * Records whether background running is enabled, as a boolean entry in the mutable preferences
 * passed in.
 */
package com.cyrarex.pocketserver.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun setBackgroundRunningEnabled(preferences: MutablePreferences, enabled: Boolean) {
    preferences[ConfigStore.BACKGROUND_RUNNING_ENABLED] = enabled
}
