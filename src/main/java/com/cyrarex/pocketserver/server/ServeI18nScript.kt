/*
 * Serves the preloaded i18n JavaScript bundle as raw bytes, marked no-store so each load fetches
 * it again.
 */
package com.cyrarex.pocketserver.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.serveI18nScript(webAssets: WebAssets) {
    call.response.headers.append(HttpHeaders.CacheControl, "private, no-store")
    call.respondBytes(webAssets.i18n, ContentType.Text.JavaScript)
}
