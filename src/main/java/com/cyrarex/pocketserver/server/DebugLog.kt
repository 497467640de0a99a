/*
 * Accepts a client log entry, writes its message and data to the Android log under WEB_LOG, then
 * answers 204 No Content.
 */
package com.cyrarex.pocketserver.server

import android.util.Log
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.debugLog() {
    // A missing or unparseable body becomes null instead of an error, so a blank line is logged.
    val request = runCatching {
        call.receive<DebugLogRequest>()
    }.getOrNull()
    val message = request?.message.orEmpty()
    Log.i(WEB_LOG, "$message ${request?.data.orEmpty()}")
    call.respond(HttpStatusCode.NoContent)
}
