package com.cyrarex.pocketserver.server

import android.content.Context
import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.security.AccessTokenStore
import com.cyrarex.pocketserver.security.IpAddressAccess
import com.cyrarex.pocketserver.security.PinDigest
import com.cyrarex.pocketserver.security.SessionStore
import com.cyrarex.pocketserver.storage.StorageException
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.auth.authenticate
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.serialization.kotlinx.json.json
import io.ktor.util.date.GMTDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import java.util.concurrent.ConcurrentHashMap

private const val ACCESS_TOKEN_QUERY = "token"
/**
 * 3600 s = 1 hour.
 */
private const val FILE_CACHE_MAX_AGE_SECONDS = 3600
private const val HTTP_LOG = "PocketServer.Http"
/**
 * 16777216 bytes = 16 MiB.
 */
private const val MAX_WEBSITE_REWRITE_BYTES = 16777216L
/**
 * 43200 s = 12 hours.
 */
private const val SESSION_MAX_AGE_SECONDS = 43200
/**
 * 5368709120 bytes = 5 GiB.
 */
private const val UPLOAD_PART_LIMIT_BYTES = 5368709120L
private const val WEB_LOG = "PocketServer.Web"
private val WEBSITE_BUNDLE_DIRECTORIES = listOf("_astro", "_next")

internal fun Application.configureApplication(
    context: Context,
    workspaces: WorkspaceRegistry,
    configStore: ConfigStore,
    pin: PinDigest,
    pinAuthEnabled: Boolean,
    accessTokens: AccessTokenStore,
    accessTokenEnabled: Boolean,
    admin: PinDigest,
    sessions: SessionStore,
    adminSessions: SessionStore,
    workspaceSessions: SessionStore,
    workspaceSessionIds: ConcurrentHashMap<String, String>,
    rateLimiter: LoginRateLimiter,
    ipWhitelistEnabled: Boolean,
    ipWhitelist: Set<String>,
    onIpLocked: (String, Int) -> Unit,
    httpsPort: Int?,
    httpPort: Int?,
    httpEnabled: Boolean,
    httpsEnabled: Boolean,
    caPem: ByteArray
) {
    val assets =
        WebAssets(
            index = readWebAsset(context, "web/index.html"),
            admin = readWebAsset(context, "web/admin.html"),
            app = readWebAsset(context, "web/app.js"),
            i18n = readWebAsset(context, "web/i18n.js"),
            styles = readWebAsset(context, "web/styles.css"),
            vue = readWebAsset(context, "web/vendor/vue.global.prod.js")
        )
    install(ContentNegotiation) {
        // `ignoreUnknownKeys` lets request bodies carry extra fields. `encodeDefaults` keeps
        // default-valued fields in responses.
        json(Json { encodeDefaults = true; ignoreUnknownKeys = true })
    }
    // Runs in the Setup phase, before routing, so blocked or tokenless requests never reach any
    // route. `finish()` stops the pipeline after the error response has been sent.
    intercept(ApplicationCallPipeline.Setup) {
        if (
            ipWhitelistEnabled &&
            !IpAddressAccess.isAllowed(call.request.local.remoteHost, ipWhitelist)
        ) {
            call.respond(HttpStatusCode.Forbidden, call.apiError("ip_not_allowed", "error.ip_not_allowed"))
            finish()
            return@intercept
        }
        if (accessTokenEnabled) {
            // A request that already carries a valid token gets its access cookie set again with
            // that token.
            val activeToken = call.accessTokens().firstOrNull(accessTokens::isValid)
            val path = call.request.path()
            val entryToken = call.request.queryParameters[ACCESS_TOKEN_QUERY]
            when {
                activeToken != null -> call.setAccessCookie(activeToken)
                // The `when` branches are tried in order, so a query token is redeemed only when
                // no valid token was already presented, and only on an entry path.
                isAccessEntryPath(path) && accessTokens.redeem(entryToken) ->
                    call.setAccessCookie(requireNotNull(entryToken))
                else -> {
                    call.respondAccessTokenRequired()
                    finish()
                }
            }
        }
    }
    install(StatusPages) {
        exception<StorageException> { call, error ->
            when (error.code) {
                StorageErrorCodes.PATH_INVALID ->
                    call.respond(HttpStatusCode.BadRequest, call.apiError(error, error.code))
                StorageErrorCodes.ITEM_CONFLICT ->
                    call.respond(HttpStatusCode.Conflict, call.apiError(error, error.code))
                StorageErrorCodes.SYMBOLIC_LINK_UNSUPPORTED,
                StorageErrorCodes.WRITE_FAILED,
                StorageErrorCodes.SOURCE_MUTATION_FAILED ->
                    call.respond(HttpStatusCode.InternalServerError, call.apiError(error, error.code))
                else ->
                    call.respond(HttpStatusCode.InternalServerError, call.apiError(error, StorageErrorCodes.ITEM_OPERATION_FAILED))
            }
        }
        // The `StorageException` handler above is more specific and wins for those errors.
        // Anything else becomes a generic 500 with no details.
        exception<Throwable> { call, _ ->
            call.respond(HttpStatusCode.InternalServerError, call.apiError("server_error", "error.server"))
        }
    }

    // Drops workspaces that no longer exist on the filesystem and revokes their sessions.
    suspend fun synchronizeWorkspaceState() {
        val configured = workspaces.snapshot().map { it.id }.toSet()
        val scanned = withContext(Dispatchers.IO) { workspaces.synchronizeWithFilesystem() }.map { it.id }.toSet()
        // These are workspaces still configured but not found by the scan. When there are none,
        // config and sessions are left untouched.
        val removed = configured - scanned
        if (removed.isEmpty()) return
        workspaces.reload(configStore.removeWorkspaces(removed))
        // `filterValues` builds a new map, so `removedSessions` stays fixed while entries are
        // removed below.
        val removedSessions = workspaceSessionIds.filterValues(removed::contains).keys
        workspaceSessions.removeAll(removedSessions)
        removedSessions.forEach(workspaceSessionIds::remove)
    }

    routing {
        // The CA certificate is only served over the plain HTTP endpoint.
        if (httpEnabled && httpsEnabled) {
            get("/api/ca") {
                // The route only exists when both endpoints are on, and HTTPS requests still get
                // 404 here.
                if (!call.request.local.scheme.equals("http", ignoreCase = true)) {
                    call.respond(HttpStatusCode.NotFound, call.apiError("not_found", "error.not_found"))
                    return@get
                }
                // `no-store` keeps the certificate out of caches.
                call.response.headers.append(HttpHeaders.CacheControl, "no-store")
                call.respondBytes(caPem, ContentType.parse("application/x-x509-ca-cert"))
            }
        }
        get("/") { call.request.rejectUnsafeWebRequest(); call.respondText(assets.indexDocument(), ContentType.Text.Html) }
        get("/admin") {
            call.request.rejectUnsafeWebRequest()
            call.response.headers.append(HttpHeaders.CacheControl, "no-store")
            call.respondText(assets.administrationDocument(), ContentType.Text.Html)
        }
        get("/assets/app.js") { call.respondBytes(assets.script, ContentType.parse("application/javascript")) }
        get("/assets/i18n.js") { call.respondBytes(assets.localization, ContentType.parse("application/javascript")) }
        get("/assets/styles.css") { call.respondBytes(assets.style, ContentType.parse("text/css")) }
        get("/assets/vendor/vue.global.prod.js") { call.respondBytes(assets.vue, ContentType.parse("application/javascript")) }
        get("/api/status") {
            call.respond(
                ServerStatus(
                    pinRequired = pinAuthEnabled,
                    httpsEnabled = httpsEnabled,
                    ipWhitelistEnabled = ipWhitelistEnabled,
                    httpsPort = httpsPort,
                    httpPort = httpPort
                )
            )
        }
        post("/api/auth/login") {
            val body = call.receive<LoginRequest>()
            val clientAddress = call.request.local.remoteHost
            // The lockout is checked before the PIN is verified, so a locked client gets 429
            // without its PIN being tested or counted.
            val retryAfter = rateLimiter.retryAfterSeconds(clientAddress)
            if (retryAfter != null) {
                call.response.headers.append(HttpHeaders.RetryAfter, retryAfter.toString())
                call.respond(HttpStatusCode.TooManyRequests, call.apiError("login_locked", "error.login_locked", retryAfter))
                return@post
            }
            // With PIN auth disabled, any login body yields a session.
            if (!pinAuthEnabled || pin.verify(body.pin)) {
                rateLimiter.clear(clientAddress)
                call.response.cookies.append(SESSION_COOKIE, sessions.create(),
                    maxAge = SESSION_MAX_AGE_SECONDS.toLong())
                call.respond(HttpStatusCode.NoContent)
                return@post
            }
            // A non-null result from `recordFailure` is reported through `onIpLocked` together
            // with the client address.
            rateLimiter.recordFailure(clientAddress)?.let { onIpLocked(clientAddress, it) }
            call.respond(HttpStatusCode.Unauthorized, call.apiError("invalid_pin", "error.invalid_pin"))
        }
        post("/api/auth/logout") {
            sessions.remove(call.request.cookies[SESSION_COOKIE])
            adminSessions.remove(call.request.cookies[ADMIN_SESSION_COOKIE])
            // The workspace cookie holds a key into `workspaceSessionIds`. Removing that entry
            // yields the session id, which is then removed from `workspaceSessions`.
            call.request.cookies[WORKSPACE_SESSION_COOKIE]?.let(workspaceSessionIds::remove)
                ?.let { workspaceSessions.remove(it) }
            // A cookie is only deleted by one with the same name and path, so each is cleared on
            // the path it is scoped to here: "/", "/admin" and "/api".
            call.response.cookies.append(SESSION_COOKIE, "", path = "/",
                maxAge = 0, expires = GMTDate.START)
            call.response.cookies.append(ADMIN_SESSION_COOKIE, "", path = "/admin",
                maxAge = 0, expires = GMTDate.START)
            call.response.cookies.append(WORKSPACE_SESSION_COOKIE, "", path = "/api",
                maxAge = 0, expires = GMTDate.START)
            call.respond(HttpStatusCode.NoContent)
        }
        admin(
            pin, pinAuthEnabled, adminSessions, workspaceSessions, workspaceSessionIds,
            ipWhitelistEnabled, ipWhitelist, configStore, assets
        )
        authenticate("session") {
            route("/api/workspaces/{workspaceId}") {
                // Ends the call before the `fileSystem` routes for an id that `isEnabled` rejects.
                // Otherwise the backend is stored under `WorkspaceKey`.
                intercept(ApplicationCallPipeline.Call) {
                    val workspaceId = call.parameters["workspaceId"].orEmpty()
                    if (!workspaces.isEnabled(workspaceId)) {
                        finish()
                        return@intercept
                    }
                    put(WorkspaceKey) { workspaces.backendFor(workspaceId) }
                }
                fileSystem()
            }
        }
    }
}
