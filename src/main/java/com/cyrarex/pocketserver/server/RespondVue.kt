/*
 * Sends the vue script bytes from WebAssets to the client as JavaScript.
 */
package com.cyrarex.pocketserver.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondVue(webAssets: WebAssets) {
    // 31536000 seconds is one year, and immutable tells browsers to reuse this copy without
    // revalidating.
    call.response.headers.append(HttpHeaders.CacheControl, "public, max-age=31536000, immutable")
    call.respondBytes(webAssets.vue, ContentType.Text.JavaScript)
}
