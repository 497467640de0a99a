/*
 * Sends the index page bytes from WebAssets as HTML.
 */
package com.cyrarex.pocketserver.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondIndexHtml(webAssets: WebAssets) {
    // Appended before the body is sent; no-store keeps the page out of every cache.
    call.response.headers.append(HttpHeaders.CacheControl, "private, no-store")
    call.respondBytes(webAssets.index, ContentType.Text.Html)
}
