/*
 * Handles an admin password login and answers with the session token or an ApiError. Requests are
 * rejected in a fixed order: 503 when no admin digest is configured, 429 when the rate limiter
 * refuses the client IP, and 400 when the body does not parse. Only then is the password checked.
 * A match reports success to the limiter, creates an admin session and sets its cookie. A mismatch
 * records a failure and returns 401.
 */
package com.cyrarex.pocketserver.server

import com.cyrarex.pocketserver.security.PasswordHasher
import com.cyrarex.pocketserver.security.PinDigest
import com.cyrarex.pocketserver.security.SessionStore

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.adminLogin(
    admin: PinDigest?,
    rateLimiter: LoginRateLimiter,
    onIpLocked: (ip: String, lockedCount: Int) -> Unit,
    adminSessions: SessionStore,
) {
    if (admin == null) {
        call.response.status(HttpStatusCode.ServiceUnavailable)
        call.respond(
            call.apiError(
                code = "admin_unconfigured",
                messageKey = "error.admin_unconfigured",
            ),
        )
        return
    }
    val clientIp = call.clientAddress()
    // The lock check runs before the body is read, so a locked IP gets 429 without its password
    // being verified.
    if (!rateLimiter.canAttempt(clientIp)) {
        call.response.status(HttpStatusCode.TooManyRequests)
        call.respond(
            call.apiError(
                code = "ip_locked",
                messageKey = "error.ip_locked",
            ),
        )
        return
    }
    // Any error while parsing the body becomes null here and yields 400, and it is not recorded as
    // a failed attempt.
    val request = runCatching { call.receive<AdminLoginRequest>() }.getOrNull()
    if (request == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            call.apiError(
                code = "invalid_request",
                messageKey = "error.invalid_request",
            ),
        )
        return
    }
    if (PasswordHasher.verify(request.password, admin)) {
        rateLimiter.recordSuccess(clientIp)
        val token = adminSessions.create()
        call.setAdminCookie(token)
        call.respond(SessionResponse(authenticated = true, token = token, authRequired = true))
        return
    }
    // The same failure result goes to notifyIfNewlyLocked, which decides whether onIpLocked fires,
    // and to failureMessage for the response text.
    val failure = rateLimiter.recordFailure(clientIp)
    notifyIfNewlyLocked(clientIp, failure, onIpLocked)
    call.respond(
        HttpStatusCode.Unauthorized,
        ApiError(
            code = "invalid_password",
            message = call.failureMessage("error.invalid_password", failure),
        ),
    )
}
