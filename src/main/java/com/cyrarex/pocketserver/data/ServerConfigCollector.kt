/*
 * Adapts a downstream ServerConfig collector into a Preferences collector, so ServerConfigFlow can
 * attach it to a preferences flow; each snapshot is converted and forwarded at once, with no state
 * kept between emissions.
 */
package com.cyrarex.pocketserver.data

import androidx.datastore.preferences.core.Preferences

import com.cyrarex.pocketserver.security.IpAddressAccess

import kotlinx.coroutines.flow.FlowCollector

// Turns each stored preferences snapshot into a ServerConfig, filling in defaults for unset keys.
class ServerConfigCollector(
    private val downstream: FlowCollector<ServerConfig>
) : FlowCollector<Preferences> {
    /**
     * Defaults differ per key: HTTP and background running default to enabled, while HTTPS,
     * discovery, access token and whitelist default to disabled; root path, salts, hashes and
     * workspaces JSON stay null.
     */
    override suspend fun emit(value: Preferences) {
        // Arguments are positional, so their order must match ServerConfig's constructor; a
        // missing whitelist is parsed from an empty string.
        downstream.emit(
            ServerConfig(
                value[ConfigStore.ROOT_PATH],
                value[ConfigStore.HTTPS_PORT] ?: DEFAULT_HTTPS_PORT,
                value[ConfigStore.HTTPS_ENABLED] ?: false,
                value[ConfigStore.HTTP_PORT] ?: DEFAULT_HTTP_PORT,
                value[ConfigStore.HTTP_ENABLED] ?: true,
                value[ConfigStore.DISCOVERY_ENABLED] ?: false,
                value[ConfigStore.BACKGROUND_RUNNING_ENABLED] ?: true,
                value[ConfigStore.ACCESS_TOKEN_ENABLED] ?: false,
                value[ConfigStore.PIN_SALT],
                value[ConfigStore.PIN_HASH],
                value[ConfigStore.ADMIN_SALT],
                value[ConfigStore.ADMIN_HASH],
                value[ConfigStore.WORKSPACES_JSON],
                value[ConfigStore.IP_WHITELIST_ENABLED] ?: false,
                IpAddressAccess.parseWhitelist(
                    value[ConfigStore.IP_WHITELIST] ?: ""
                )
            )
        )
    }
}
