/*
 * Holds one process-wide runtime snapshot and publishes it as a read-only StateFlow. update
 * replaces the whole snapshot, while the other setters copy the current one and change only their
 * own fields, so they keep whatever update set last.
 */
package com.cyrarex.pocketserver.runtime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object ServerRuntime {
    private val mutableState = MutableStateFlow(RuntimeState())
    /**
     * Collectors get only the latest snapshot, and assigning one equal to the current snapshot
     * emits nothing, since StateFlow compares values by equality.
     */
    val state: StateFlow<RuntimeState> = mutableState.asStateFlow()

    fun update(value: RuntimeState) {
        mutableState.value = value
    }

    /**
     * The message is always overwritten, so calling with no argument clears any earlier message.
     */
    fun markStopping(message: String? = null) {
        mutableState.value = mutableState.value.copy(
            status = RuntimeStatus.STOPPING,
            message = message,
        )
    }

    fun updateAddresses(addresses: List<String>) {
        mutableState.value = mutableState.value.copy(addresses = addresses)
    }

    fun updateMdnsName(name: String?) {
        mutableState.value = mutableState.value.copy(mdnsName = name)
    }

    fun updateSecurityWarning(lockedIpCount: Int, message: String?) {
        mutableState.value = mutableState.value.copy(
            lockedIpCount = lockedIpCount,
            securityWarning = message,
        )
    }

    fun updateAccessToken(accessToken: String?) {
        mutableState.value = mutableState.value.copy(accessToken = accessToken)
    }
}
