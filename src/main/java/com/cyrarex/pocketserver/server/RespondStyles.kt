/*
 * Sends the stylesheet bytes from WebAssets to the client as CSS.
 */
package com.cyrarex.pocketserver.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondStyles(webAssets: WebAssets) {
    // The header is set before the body goes out, and no-store makes the browser fetch the styles
    // again on each load.
    call.response.headers.append(HttpHeaders.CacheControl, "private, no-store")
    call.respondBytes(webAssets.styles, ContentType.Text.CSS)
}
