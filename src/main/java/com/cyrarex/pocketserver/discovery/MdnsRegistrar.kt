/*
 * Announces HTTP and HTTPS services over mDNS on each active LAN IPv4 address, creating one JmDNS
 * instance per address. Each register call first tears down earlier announcements and then
 * rebuilds them for the given ports. Instances that register successfully are kept in a shared
 * list until the next register or unregister closes them. The callback receives the advertised
 * host name when at least one address succeeded, and null at every other point.
 */
package com.cyrarex.pocketserver.discovery

import android.content.Context
import android.util.Log
import com.cyrarex.pocketserver.network.NetworkUtils
import java.net.InetAddress
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo

class MdnsRegistrar(
    context: Context,
    private val onRegistrationChanged: (String?) -> Unit,
) {
    private val applicationContext = context.applicationContext
    /**
     * JmDNS instances currently announcing services, which are owned here and closed by
     * closeRegistrations.
     */
    private val registrations = mutableListOf<JmDNS>()

    /**
     * Synchronized so that closing old instances and adding new ones never interleave between
     * concurrent register and unregister calls.
     */
    @Synchronized
    fun register(httpPort: Int?, httpsPort: Int?) {
        // Old announcements are closed and the listener hears null first, so a call with both
        // ports null works like unregister.
        closeRegistrations()
        onRegistrationChanged(null)
        if (httpPort == null && httpsPort == null) return

        val addresses = NetworkUtils.activeLanIpv4Addresses(applicationContext)
        if (addresses.isEmpty()) {
            Log.w(TAG, "mDNS registration skipped: no LAN IPv4 address")
            return
        }

        var registeredAny = false
        // One JmDNS instance per LAN address; failures on one address don't stop the others.
        addresses.forEach { address ->
            val jmdns = runCatching { JmDNS.create(InetAddress.getByName(address), HOST_LABEL) }
                .onFailure { Log.w(TAG, "mDNS initialization failed on $address", it) }
                .getOrNull() ?: return@forEach

            // If either service fails, the whole instance is closed and dropped, even when the
            // HTTP service was already registered.
            runCatching {
                if (httpPort != null) {
                    jmdns.registerService(
                        ServiceInfo.create(
                            HTTP_SERVICE_TYPE,
                            SERVICE_NAME,
                            httpPort,
                            0,
                            0,
                            SERVICE_TEXT,
                        ),
                    )
                }
                if (httpsPort != null) {
                    jmdns.registerService(
                        ServiceInfo.create(
                            HTTPS_SERVICE_TYPE,
                            SERVICE_NAME,
                            httpsPort,
                            0,
                            0,
                            SERVICE_TEXT,
                        ),
                    )
                }
            }
                .onFailure {
                    Log.w(TAG, "mDNS registration failed on $address", it)
                    runCatching { jmdns.close() }
                }
                .onSuccess {
                    registrations += jmdns
                    registeredAny = true
                }
        }

        // HOST_NAME is reported when any single address succeeded; for example, two addresses with
        // one failure still report it.
        if (registeredAny) onRegistrationChanged(HOST_NAME) else onRegistrationChanged(null)
    }

    @Synchronized
    fun unregister() {
        closeRegistrations()
        onRegistrationChanged(null)
    }

    private fun closeRegistrations() {
        // Iterates a snapshot and clears the shared list first, so the list is empty even if
        // closing an instance fails.
        val currentRegistrations = registrations.toList()
        registrations.clear()
        currentRegistrations.forEach { jmdns ->
            runCatching {
                jmdns.unregisterAllServices()
                jmdns.close()
            }.onFailure { Log.w(TAG, "mDNS unregistration failed", it) }
        }
    }

    companion object {
        private const val TAG = "PocketServer.mDNS"
        const val HTTP_SERVICE_TYPE = "_http._tcp.local."
        const val HTTPS_SERVICE_TYPE = "_https._tcp.local."
        const val SERVICE_NAME = "PocketServer"
        private const val HOST_LABEL = "pocketserver"
        const val HOST_NAME = "pocketserver.local"
        private const val SERVICE_TEXT = "PocketServer local file server"
    }
}
