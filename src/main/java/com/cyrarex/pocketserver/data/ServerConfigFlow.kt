/*
 * Exposes a preferences flow as ServerConfig values: each collect wraps the collector in
 * ServerConfigCollector and collects the source anew.
 */
package com.cyrarex.pocketserver.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServerConfigFlow(private val source: Flow<Preferences>) : Flow<ServerConfig> {
    override suspend fun collect(collector: FlowCollector<ServerConfig>) {
        source.collect(ServerConfigCollector(collector))
    }
}
