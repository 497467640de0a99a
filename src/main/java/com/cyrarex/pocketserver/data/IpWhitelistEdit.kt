/*
 * Stores the whitelist flag and its entries as one newline-joined string, which
 * ServerConfigCollector parses back.
 */
package com.cyrarex.pocketserver.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setIpWhitelist(enabled: Boolean, whitelist: List<String>) {
    set(ConfigStore.IP_WHITELIST_ENABLED, enabled)
    set(ConfigStore.IP_WHITELIST, whitelist.joinToString("\n"))
}
