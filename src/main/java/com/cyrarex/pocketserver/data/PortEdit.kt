/*
 * Writes the HTTPS port; left unset, ServerConfigCollector falls back to its default.
 */
package com.cyrarex.pocketserver.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setHttpsPort(port: Int) {
    set(ConfigStore.HTTPS_PORT, port)
}
