/*
 * Sends the app script bytes from WebAssets as JavaScript.
 */
package com.cyrarex.pocketserver.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondAppJs(webAssets: WebAssets) {
    // no-store keeps browsers and proxies from caching the script, so each load goes back to the
    // server.
    call.response.headers.append(HttpHeaders.CacheControl, "private, no-store")
    call.respondBytes(webAssets.app, ContentType.Text.JavaScript)
}
