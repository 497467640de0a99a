package com.cyrarex.pocketserver.server

import android.content.Context

import com.cyrarex.pocketserver.device.DeviceInfo
import com.cyrarex.pocketserver.security.PinDigest

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondHealth(
    appContext: Context,
    admin: PinDigest?,
    httpsPort: Int?,
    httpsEnabled: Boolean,
    httpPort: Int?,
    httpEnabled: Boolean,
    ipWhitelistEnabled: Boolean,
) {
    val device = DeviceInfo.profile(appContext)
    // Reports whether an admin PIN digest is set, never the digest itself. readOnly is always
    // false here, and null ports pass through unchanged.
    call.respond(
        HealthResponse(
            status = "ok",
            readOnly = false,
            deviceName = device.name,
            manufacturer = device.manufacturer,
            model = device.model,
            androidVersion = device.androidVersion,
            httpsPort = httpsPort,
            httpsEnabled = httpsEnabled,
            httpPort = httpPort,
            httpEnabled = httpEnabled,
            adminConfigured = admin != null,
            ipWhitelistEnabled = ipWhitelistEnabled,
        ),
    )
}
