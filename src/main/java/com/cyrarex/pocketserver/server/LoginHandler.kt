/*
 * Answers a PIN login request and issues a session on success. With PIN auth off it reports
 * authenticated without reading the body. Otherwise the client IP is checked against the rate
 * limiter, the body is parsed and the PIN is verified against the stored digest. Success records
 * the IP's success and returns a new token, also set as a cookie; failure is recorded, may fire
 * the lock callback, and returns 401.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.security.PinDigest
import com.cyrarex.pocketserver.security.PinHasher
import com.cyrarex.pocketserver.security.SessionStore
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

class LoginHandler(
    private val pinAuthEnabled: Boolean,
    private val rateLimiter: LoginRateLimiter,
    private val pin: PinDigest?,
    private val onIpLocked: (ip: String, lockedCount: Int) -> Unit,
    private val sessions: SessionStore,
) {
    suspend operator fun invoke(context: RoutingContext) {
        if (!pinAuthEnabled) {
            context.call.respond(SessionResponse(authenticated = true, authRequired = false))
            return
        }

        val clientIp = context.call.clientAddress()
        // Checked before the body is read, so a locked IP gets 429 whatever it sends.
        if (!rateLimiter.canAttempt(clientIp)) {
            context.call.respond(HttpStatusCode.TooManyRequests, context.call.apiError("ip_locked", "error.ip_locked"))
            return
        }

        // A body that fails to parse returns 400 without being recorded as a failed attempt.
        val request = try {
            context.call.receive<LoginRequest>()
        } catch (e: Throwable) {
            context.call.respond(HttpStatusCode.BadRequest, context.call.apiError("invalid_request", "error.invalid_request"))
            return
        }

        // The digest must be non-null whenever PIN auth is enabled; otherwise requireNotNull
        // throws here.
        val valid = PinHasher.verify(request.pin, requireNotNull(pin))
        if (valid) {
            rateLimiter.recordSuccess(clientIp)
            val token = sessions.create()
            context.call.setSessionCookie(token)
            context.call.respond(SessionResponse(authenticated = true, token = token))
        } else {
            // The returned outcome feeds both the lock notification and the text of the failure
            // message.
            val outcome = rateLimiter.recordFailure(clientIp)
            notifyIfNewlyLocked(clientIp, outcome, onIpLocked)
            context.call.respond(
                HttpStatusCode.Unauthorized,
                ApiError("invalid_pin", context.call.failureMessage("error.invalid_pin", outcome))
            )
        }
    }
}
