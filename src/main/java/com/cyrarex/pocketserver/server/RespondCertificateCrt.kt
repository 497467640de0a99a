/*
 * Offers the given certificate bytes for download as PocketServer-CA.crt with the
 * application/x-x509-ca-cert media type.
 */
package com.cyrarex.pocketserver.server

import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondCertificateCrt(certificate: ByteArray) {
    call.response.headers.append(
        HttpHeaders.ContentDisposition,
        ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, "PocketServer-CA.crt").toString(),
    )
    // The byte array is sent exactly as passed in, with no conversion between certificate
    // encodings here.
    call.respondBytes(certificate, ContentType.parse("application/x-x509-ca-cert"))
}
