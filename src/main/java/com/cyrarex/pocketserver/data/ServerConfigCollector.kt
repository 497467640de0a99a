package com.cyrarex.pocketserver.data

import androidx.datastore.preferences.core.Preferences

import com.cyrarex.pocketserver.security.IpAddressAccess

import kotlinx.coroutines.flow.FlowCollector

// Turns each stored preferences snapshot into a ServerConfig, filling in defaults for unset keys.
class ServerConfigCollector(
    private val downstream: FlowCollector<ServerConfig>
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // Unset keys fall back to HTTPS port 8443 and HTTP port 8080, with HTTP and background
        // running on and other flags off. An unset whitelist is parsed from an empty string.
        downstream.emit(
            ServerConfig(
                prefs[ConfigStore.ROOT_PATH],
                prefs[ConfigStore.HTTPS_PORT] ?: DEFAULT_HTTPS_PORT,
                prefs[ConfigStore.HTTPS_ENABLED] ?: false,
                prefs[ConfigStore.HTTP_PORT] ?: DEFAULT_HTTP_PORT,
                prefs[ConfigStore.HTTP_ENABLED] ?: true,
                prefs[ConfigStore.DISCOVERY_ENABLED] ?: false,
                prefs[ConfigStore.BACKGROUND_RUNNING_ENABLED] ?: true,
                prefs[ConfigStore.ACCESS_TOKEN_ENABLED] ?: false,
                prefs[ConfigStore.PIN_SALT],
                prefs[ConfigStore.PIN_HASH],
                prefs[ConfigStore.ADMIN_SALT],
                prefs[ConfigStore.ADMIN_HASH],
                prefs[ConfigStore.WORKSPACES_JSON],
                prefs[ConfigStore.IP_WHITELIST_ENABLED] ?: false,
                IpAddressAccess.parseWhitelist(
                    prefs[ConfigStore.IP_WHITELIST] ?: ""
                )
            )
        )
    }
}
