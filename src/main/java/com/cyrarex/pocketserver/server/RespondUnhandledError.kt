/*
 * Logs any uncaught request failure with its URI and cause, then answers 500 with a fixed
 * internal_error body.
 */
package com.cyrarex.pocketserver.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.uri
import io.ktor.server.response.respond

internal suspend fun ApplicationCall.respondUnhandledError(cause: Throwable) {
    application.environment.log.error("Unhandled PocketServer request: ${request.uri}", cause)
    response.status(HttpStatusCode.InternalServerError)
    // The body carries no detail from the cause.
    respond(apiError("internal_error", "error.internal"))
}
