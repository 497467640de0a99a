/*
 * Writes the root path; left unset, ServerConfigCollector passes null.
 */
package com.cyrarex.pocketserver.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setRootPath(path: String) {
    set(ConfigStore.ROOT_PATH, path)
}
