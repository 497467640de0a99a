/*
 * Runs an embedded Ktor/Netty file server on the device and holds the request-side helpers it
 * uses. PocketServer.start checks the stored configuration, builds HTTP and/or HTTPS connectors
 * and installs configureApplication, which screens every call by IP whitelist and access token
 * before the routes see it; stop tears it down and clears state. The session stores, the
 * token-to-workspace map and the rate limiter are created once per PocketServer, shared with all
 * routes, and emptied on stop. Route handlers call requireWorkspaceAccess or requireAdmin to check
 * cookies and then respondFile, which serves from the storage cache, rewrites website HTML and
 * CSS, or streams with ETag and byte-range support. The website helpers turn Referer URLs and
 * storage paths into the workspace id and directory that a static site under /site/<id> is served
 * from.
 */
package com.cyrarex.pocketserver.server

import android.content.Context
import android.util.Log
import com.cyrarex.pocketserver.R
import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.data.ServerConfig
import com.cyrarex.pocketserver.data.WorkspaceConfig
import com.cyrarex.pocketserver.data.decodeWorkspaces
import com.cyrarex.pocketserver.data.hasAdminPassword
import com.cyrarex.pocketserver.discovery.MdnsRegistrar
import com.cyrarex.pocketserver.i18n.AppLocale
import com.cyrarex.pocketserver.i18n.WebStrings
import com.cyrarex.pocketserver.network.NetworkUtils
import com.cyrarex.pocketserver.security.AccessTokenStore
import com.cyrarex.pocketserver.security.IpAddressAccess
import com.cyrarex.pocketserver.security.PIN_AUTH_ENABLED
import com.cyrarex.pocketserver.security.PinDigest
import com.cyrarex.pocketserver.security.SessionStore
import com.cyrarex.pocketserver.security.SessionTokens
import com.cyrarex.pocketserver.storage.CachedFile
import com.cyrarex.pocketserver.storage.DirectFileStorage
import com.cyrarex.pocketserver.storage.OpenedFile
import com.cyrarex.pocketserver.storage.StorageException
import com.cyrarex.pocketserver.storage.streamIo
import com.cyrarex.pocketserver.tls.CertificateManager
import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.Cookie
import io.ktor.http.CookieEncoding
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.applicationEnvironment
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.path
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondBytesWriter
import io.ktor.server.response.respondText
import io.ktor.server.routing.routing
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import java.io.InputStream
import java.net.URI
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Owns one server instance; start succeeds only while not started, and stop returns it to a state
 * where start can run again. onIpLocked is forwarded unchanged to the routes and defaults to doing
 * nothing.
 */
class PocketServer(
    context: Context,
    private val config: ServerConfig,
    private val onIpLocked: (String, Int) -> Unit = { _, _ -> },
) {
    private val applicationContext = context.applicationContext
    // Three separate stores, so a personal PIN session, an admin session and a workspace session
    // are checked independently, and a token held in one store does not count in another.
    private val sessions = SessionStore()
    private val accessTokens = AccessTokenStore()
    private val adminSessions = SessionStore()
    private val workspaceSessions = SessionStore()
    // Maps each workspace session token to the workspace id it was issued for;
    // requireWorkspaceAccess accepts a workspace token only when its entry matches the requested
    // id, and synchronizeWorkspaceState drops entries for deleted workspaces.
    private val workspaceSessionIds = ConcurrentHashMap<String, String>()
    private val rateLimiter = LoginRateLimiter()
    private val certificateManager = CertificateManager(applicationContext)
    private var engine: EmbeddedServer<*, *>? = null
    // Set only after the engine has started and flipped back by stop, so a failed start leaves it
    // false.
    private val started = AtomicBoolean(false)

    // Non-null only while start configured an HTTPS connector; reset to null when start fails and
    // on stop.
    var certificateFingerprint: String? = null
        private set
    var caFingerprint: String? = null
        private set
    fun getAccessToken(): String? = accessTokens.currentToken()
    fun refreshAccessToken(): String = accessTokens.rotate()

    // Checks run in a fixed order and each failure throws with a localized message before anything
    // is bound: folder, PIN, admin credentials, whitelist, protocols, then ports. checkNotNull and
    // check throw IllegalStateException, require throws IllegalArgumentException.
    fun start() {
        check(!started.get()) { applicationContext.getString(R.string.error_already_started) }
        val rootPath = checkNotNull(config.rootPath) { applicationContext.getString(R.string.error_choose_folder) }
        val digest = PinDigest(
            checkNotNull(config.pinSalt) { applicationContext.getString(R.string.error_set_pin) },
            checkNotNull(config.pinHash) { applicationContext.getString(R.string.error_set_pin) },
        )
        // Admin credentials are optional; when the config says a password exists, both salt and
        // hash must be present or start fails, and otherwise the routes receive null for admin.
        val adminDigest = if (config.hasAdminPassword) {
            PinDigest(
                checkNotNull(config.adminSalt) { applicationContext.getString(R.string.error_incomplete_admin) },
                checkNotNull(config.adminHash) { applicationContext.getString(R.string.error_incomplete_admin) },
            )
        } else {
            null
        }
        // An enabled whitelist must list at least one entry; a disabled one may be empty.
        require(!config.ipWhitelistEnabled || config.ipWhitelist.isNotEmpty()) {
            applicationContext.getString(R.string.error_whitelist_empty)
        }
        // At least one protocol must be on; both may be on together.
        require(config.httpsEnabled || config.httpEnabled) {
            applicationContext.getString(R.string.error_need_http_or_https)
        }
        if (config.httpsEnabled) {
            // Ports below 1024 are rejected, so 443 or 80 fail while 8443 passes.
            require(config.httpsPort in 1024..65535) {
                applicationContext.getString(R.string.error_https_port_range)
            }
        }
        if (config.httpEnabled) {
            require(config.httpPort in 1024..65535) {
                applicationContext.getString(R.string.error_http_port_range)
            }
            // With both protocols on they need distinct ports, so 8080 for both fails; with HTTPS
            // off the HTTP port is not compared.
            require(!config.httpsEnabled || config.httpPort != config.httpsPort) {
                applicationContext.getString(R.string.error_ports_must_differ)
            }
        }

        // Sets the Netty system properties before embeddedServer creates the engine below.
        configureNettyForAndroid()
        // Addresses are read once here and go into the certificate's IP names, so an address the
        // device receives later is not among them.
        val networkAddressesAtStart = NetworkUtils.localIpv4Addresses(applicationContext)
        // The certificate is loaded or created only for HTTPS; with HTTP alone no key material is
        // touched and both fingerprints stay null.
        val certificate = if (config.httpsEnabled) {
            certificateManager.loadOrCreate(
                dnsNames = listOf("localhost", MdnsRegistrar.HOST_NAME),
                ipAddresses = listOf("127.0.0.1") + networkAddressesAtStart,
            )
        } else {
            null
        }
        certificateFingerprint = certificate?.fingerprint
        caFingerprint = certificate?.caFingerprint
        // An empty decoded list falls back to the two built-in workspaces, personal and work,
        // whose directories under the root are the fixed names given here.
        val workspaces = decodeWorkspaces(config.workspacesJson).ifEmpty {
            listOf(
                WorkspaceConfig(
                    id = "personal",
                    name = applicationContext.getString(R.string.default_personal_name),
                    description = applicationContext.getString(R.string.default_personal_description),
                    relativeDirectory = "个人资料",
                    builtIn = true,
                ),
                WorkspaceConfig(
                    id = "work",
                    name = applicationContext.getString(R.string.default_work_name),
                    description = applicationContext.getString(R.string.default_work_description),
                    relativeDirectory = "工作",
                    builtIn = true,
                ),
            )
        }
        // prepareDirectories runs before the engine exists, so a failure here throws out of start
        // with no port bound and started still false.
        val workspaceRegistry = WorkspaceRegistry(rootPath, workspaces)
        workspaceRegistry.prepareDirectories(createMissingCustomWorkspaces = false)
        try {
        // runningLimit sets Ktor's limit of requests in process at once to 16,
        // requestReadTimeoutSeconds 0 disables the read timeout, and the write timeout of 86 400 s
        // (24 hours) leaves room for long downloads.
        engine = embeddedServer(Netty, applicationEnvironment {}, {
            tcpKeepAlive = true
            runningLimit = 16
            requestReadTimeoutSeconds = 0
            responseWriteTimeoutSeconds = 86_400

            if (config.httpEnabled) {
                connector {
                    host = "0.0.0.0"
                    port = config.httpPort
                }
            }
            if (config.httpsEnabled) {
                // Both password callbacks return a fresh copy of the certificate password on each
                // call, so nothing the connector does with the array it receives alters
                // certificate.password. certificate was built above under the same httpsEnabled
                // condition.
                sslConnector(
                    keyStore = requireNotNull(certificate).keyStore,
                    keyAlias = certificate.alias,
                    keyStorePassword = { certificate.password.copyOf() },
                    privateKeyPassword = { certificate.password.copyOf() },
                ) {
                    host = "0.0.0.0"
                    port = config.httpsPort
                }
            }
        }) {
            // Ports of a disabled protocol are passed as null. A new ConfigStore is handed to the
            // routes here, and PIN_AUTH_ENABLED is a constant while the other flags come from
            // config.
            configureApplication(
                context = applicationContext,
                workspaces = workspaceRegistry,
                configStore = ConfigStore(applicationContext),
                pin = digest,
                pinAuthEnabled = PIN_AUTH_ENABLED,
                accessTokens = accessTokens,
                accessTokenEnabled = config.accessTokenEnabled,
                admin = adminDigest,
                sessions = sessions,
                adminSessions = adminSessions,
                workspaceSessions = workspaceSessions,
                workspaceSessionIds = workspaceSessionIds,
                rateLimiter = rateLimiter,
                ipWhitelistEnabled = config.ipWhitelistEnabled,
                ipWhitelist = config.ipWhitelist.toSet(),
                onIpLocked = onIpLocked,
                httpsPort = if (config.httpsEnabled) config.httpsPort else null,
                httpPort = if (config.httpEnabled) config.httpPort else null,
                httpEnabled = config.httpEnabled,
                httpsEnabled = config.httpsEnabled,
                caPem = certificate?.caPem,
            )
        }
        // wait = false returns once the engine is running instead of blocking the caller; started
        // is set only after this returns.
        engine!!.start(wait = false)
        started.set(true)
        } catch (error: Throwable) {
            engine = null
            certificateFingerprint = null
            caFingerprint = null
            throw error
        }
    }

    // Calling stop when not started does nothing; getAndSet also makes a second concurrent stop
    // return early.
    fun stop() {
        if (!started.getAndSet(false)) return
        // Stores are emptied before the engine stops, so every session, workspace binding, access
        // token and rate-limiter entry is lost and clients must authenticate again after the next
        // start.
        sessions.clear()
        adminSessions.clear()
        workspaceSessions.clear()
        workspaceSessionIds.clear()
        accessTokens.clear()
        rateLimiter.clear()
        // Ktor waits up to 1 s for in-flight calls and forces shutdown after 2 s.
        engine?.stop(gracePeriodMillis = 1_000, timeoutMillis = 2_000)
        engine = null
        certificateFingerprint = null
        caFingerprint = null
    }

    private fun configureNettyForAndroid() {
        // Keep Netty on its pure Java NIO path with unpooled buffers and no native transport.
        System.setProperty("io.netty.noUnsafe", "true")
        System.setProperty("io.netty.noKeySetOptimization", "true")
        System.setProperty("io.netty.allocator.type", "unpooled")
        System.setProperty("io.netty.transport.noNative", "true")
    }

}

/**
 * Name of the query parameter that carries an access token on an entry URL.
 */
private const val ACCESS_TOKEN_QUERY = "token"
/**
 * 3600 s is one hour of private caching for file responses.
 */
private const val FILE_CACHE_MAX_AGE_SECONDS = 3600
internal const val HTTP_LOG = "PocketServer.Http"
/**
 * 16777216 bytes is 16 MiB; respondFile streams larger website files unchanged.
 */
private const val MAX_WEBSITE_REWRITE_BYTES = 16777216L
/**
 * 43200 s is 12 hours; every auth cookie is issued with this lifetime, the same Max-Age the
 * recovery page script writes.
 */
private const val SESSION_MAX_AGE_SECONDS = 43200
/**
 * 5368709120 bytes is 5 GiB.
 */
internal const val UPLOAD_PART_LIMIT_BYTES = 5368709120L
internal const val WEB_LOG = "PocketServer.Web"

/**
 * Builds the call pipeline: the web assets are read into memory once, the Setup interceptor
 * filters each call, StatusPages maps exceptions to responses, and routing receives all the shared
 * state. Every store and flag is owned by the caller; only the assets bundle is created here.
 */
internal fun Application.configureApplication(
    context: Context,
    workspaces: WorkspaceRegistry,
    configStore: ConfigStore,
    pin: PinDigest,
    pinAuthEnabled: Boolean,
    accessTokens: AccessTokenStore,
    accessTokenEnabled: Boolean,
    admin: PinDigest?,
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
    caPem: ByteArray?
) {
    // All six web assets are read fully into memory when the module is configured, so later
    // requests serve them without opening the APK assets again.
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
        // encodeDefaults writes fields that hold default values into JSON responses, and
        // ignoreUnknownKeys lets request bodies carry extra fields without failing to decode.
        json(Json { encodeDefaults = true; ignoreUnknownKeys = true })
    }
    // The Setup phase runs before routing, so a call blocked here never reaches a route; the IP
    // check comes first, so a disallowed address is refused even when it holds a valid token.
    intercept(ApplicationCallPipeline.Setup) {
        if (
            ipWhitelistEnabled &&
            !IpAddressAccess.isAllowed(call.request.local.remoteAddress, ipWhitelist)
        ) {
            call.respond(HttpStatusCode.Forbidden, call.apiError("ip_not_allowed", "error.ip_not_allowed"))
            finish()
            return@intercept
        }
        if (accessTokenEnabled) {
            // A token that is still valid renews the access cookie on each call, so the 12-hour
            // cookie lifetime slides forward with use.
            val activeToken = call.accessTokens().firstOrNull(accessTokens::isValid)
            val path = call.request.path()
            val entryToken = call.request.queryParameters[ACCESS_TOKEN_QUERY]
            when {
                activeToken != null -> call.setAccessCookie(activeToken)
                // A query token is honoured only on an entry path and only if redeem accepts it;
                // the cookie then carries it, so later calls pass through the first branch. Any
                // other call without a valid token gets the token-required response, and finish
                // stops the pipeline.
                isAccessEntryPath(path) && accessTokens.redeem(entryToken) ->
                    call.setAccessCookie(requireNotNull(entryToken))
                else -> {
                    call.respondAccessTokenRequired()
                    finish()
                }
            }
        }
    }
    // StorageException and its subtypes get their own response; any other throwable from a route
    // falls to the generic handler.
    install(StatusPages) {
        exception<StorageException> { call, error -> call.respondStorageException(error) }
        exception<Throwable> { call, error -> call.respondUnhandledError(error) }
    }
    routing {
        // Arguments are positional, so their order must match the configureRoutes parameter list;
        // swapping two of the same type, such as two session stores, would still compile.
        configureRoutes(
            httpsEnabled, caPem, context, admin, httpsPort, httpPort, httpEnabled, ipWhitelistEnabled,
            pinAuthEnabled, rateLimiter, pin, onIpLocked, sessions, workspaceSessions, workspaceSessionIds,
            adminSessions, ipWhitelist, workspaces, configStore, assets, this,
        )
    }
}

// Drops workspaces that no longer exist on the filesystem and revokes their sessions.
internal suspend fun synchronizeWorkspaceState(
    workspaces: WorkspaceRegistry,
    configStore: ConfigStore,
    workspaceSessionIds: ConcurrentHashMap<String, String>,
    workspaceSessions: SessionStore,
) {
    // Example: configured {personal, work, docs} and scanned {personal, work} give removed {docs};
    // ids found only on disk never enter removed.
    val configured = workspaces.snapshot().map { it.id }.toSet()
    // The filesystem scan runs on the IO dispatcher so it does not block the caller's thread.
    val scanned = withContext(Dispatchers.IO) { workspaces.synchronizeWithFilesystem() }.map { it.id }.toSet()
    val removed = configured - scanned
    // When no configured workspace is missing, the config is not written and no session is
    // touched.
    if (removed.isEmpty()) return
    // The registry is reloaded with the list that removeWorkspaces returns.
    workspaces.reload(configStore.removeWorkspaces(removed))
    // Tokens bound to a removed id are dropped from the session store first and then from the
    // binding map.
    val removedSessions = workspaceSessionIds.filterValues(removed::contains).keys
    workspaceSessions.removeAll(removedSessions)
    removedSessions.forEach(workspaceSessionIds::remove)
}

// Resolves the requested workspace and checks the admin, session and workspace cookies against it.
// Responds with an error and returns null when access is refused.
internal suspend fun ApplicationCall.requireWorkspaceAccess(
    workspaces: WorkspaceRegistry,
    sessions: SessionStore,
    adminSessions: SessionStore,
    workspaceSessions: SessionStore,
    workspaceSessionIds: ConcurrentHashMap<String, String>,
    pinAuthEnabled: Boolean,
    synchronize: (suspend () -> Unit)? = null,
    workspaceId: String? = null,
    requestedPath: String? = null,
): WorkspaceAccess? {
    // The optional synchronize step runs before the lookup, so the lookup below sees its result.
    synchronize?.invoke()
    // An explicit workspaceId wins over the workspace query parameter, and "personal" is used when
    // both are absent.
    val id = workspaceId ?: request.queryParameters["workspace"] ?: "personal"
    // respondAuthError returns Unit, so .let { null } turns the sent response into the null return
    // value.
    val workspace = workspaces.find(id)
        ?: return respondAuthError(
            error = apiError("workspace_not_found", "error.workspace_not_found"),
            status = HttpStatusCode.NotFound,
            workspaceId = id,
        ).let { null }
    // A disabled workspace gets the same 404 body as a missing one.
    if (!workspace.enabled) {
        return respondAuthError(
            error = apiError("workspace_not_found", "error.workspace_not_found"),
            status = HttpStatusCode.NotFound,
            workspaceId = id,
        ).let { null }
    }

    // Each valid token found also renews its cookie, so every access check extends the matching
    // session cookie.
    val adminToken = adminTokens().firstOrNull { token -> adminSessions.isValid(token) }
    if (adminToken != null) setAdminCookie(adminToken)

    val personalToken = sessionTokens().firstOrNull { token -> sessions.isValid(token) }
    if (personalToken != null) setSessionCookie(personalToken)

    // The personal workspace never looks at workspace tokens; for other workspaces a token counts
    // only when it is valid and bound to this id, so a token issued for work does not open docs.
    val workspaceToken = if (id == "personal") {
        null
    } else {
        workspaceTokens().firstOrNull { token ->
            workspaceSessions.isValid(token) && workspaceSessionIds[token] == id
        }
    }
    if (workspaceToken != null) setWorkspaceCookie(workspaceToken)

    // workspaceAuthFailure decides from these flags; null means access is allowed.
    val failure = workspaceAuthFailure(
        id,
        pinAuthEnabled,
        adminToken != null,
        personalToken != null,
        workspaceToken != null,
        workspace.requiresIndependentPassword,
    )
    when (failure) {
        WorkspaceAuthFailure.NEED_PIN -> {
            respondAuthError(
                error = apiError("unauthorized", "error.need_pin"),
                status = HttpStatusCode.Unauthorized,
                workspaceId = id,
            )
            return null
        }

        WorkspaceAuthFailure.NEED_WORKSPACE -> {
            respondAuthError(
                error = apiError("workspace_unauthorized", "error.need_workspace"),
                status = HttpStatusCode.Unauthorized,
                workspaceId = id,
            )
            return null
        }

        null -> Unit
    }

    // The reserved-path check runs only for personal and only after authentication passed; the
    // path comes from requestedPath, then the path query parameter, then "/", and a reserved one
    // gets a 400 JSON error rather than the recovery page.
    if (id == "personal") {
        val path = requestedPath ?: request.queryParameters["path"] ?: "/"
        if (workspaces.isReservedPersonalPath(path)) {
            respond(HttpStatusCode.BadRequest, apiError("invalid_path", "error.invalid_path"))
            return null
        }
    }

    return WorkspaceAccess(
        workspace,
        workspaces.storage(workspace),
    )
}

/**
 * Returns true only when an admin password is configured and a valid admin token is present; 503
 * tells clients no admin exists, 401 that an admin login is needed.
 */
internal suspend fun ApplicationCall.requireAdmin(adminSessions: SessionStore, adminConfigured: Boolean): Boolean {
    if (!adminConfigured) {
        respond(
            HttpStatusCode.ServiceUnavailable,
            apiError("admin_unconfigured", "error.admin_unconfigured"),
        )
        return false
    }
    val token = adminTokens().firstOrNull { adminSessions.isValid(it) }
    if (token != null) {
        setAdminCookie(token)
        return true
    }
    respond(HttpStatusCode.Unauthorized, apiError("unauthorized", "error.need_admin"))
    return false
}
/**
 * Tokens come from both the custom header and the Cookie header; SessionTokens decides their order
 * and which cookie names count.
 */
internal fun ApplicationCall.sessionTokens(): List<String> = SessionTokens.collect(
    request.headers["X-Pocket-Session"],
    request.headers[HttpHeaders.Cookie],
)
internal fun ApplicationCall.adminTokens(): List<String> = SessionTokens.collectAdmin(
    request.headers["X-Pocket-Admin"],
    request.headers[HttpHeaders.Cookie],
)
 internal fun ApplicationCall.workspaceTokens(): List<String> = SessionTokens.collectWorkspace(
     request.headers["X-Pocket-Workspace"],
     request.headers[HttpHeaders.Cookie],
 )

 /**
  * Returns the workspace bound to the first valid workspace token, or "personal" when no token is
  * valid and bound. Example: tokens [expired, t2] with t2 bound to work give "work".
  */
 private fun ApplicationCall.inferredWorkspaceId(
     workspaceSessions: SessionStore,
     workspaceSessionIds: ConcurrentHashMap<String, String>,
 ): String = workspaceTokens().asSequence()
     .mapNotNull { token ->
         token.takeIf { workspaceSessions.isValid(it) }?.let(workspaceSessionIds::get)
     }
     .firstOrNull()
     ?: "personal"

 /**
  * An id from the Referer's /site/<id>/ prefix wins; the cookie-based guess is used only when the
  * Referer gives none.
  */
 internal fun ApplicationCall.inferredWebsiteWorkspaceId(
     workspaceSessions: SessionStore,
     workspaceSessionIds: ConcurrentHashMap<String, String>,
 ): String = websiteWorkspaceIdFromReferer(request.headers[HttpHeaders.Referrer])
     ?: inferredWorkspaceId(workspaceSessions, workspaceSessionIds)

 fun websiteWorkspaceIdFromReferer(referer: String?): String? {
     val path = requestPathFromUrl(referer) ?: return null
     val parts = path.trim('/').split('/').filter(String::isNotEmpty)
     return parts.getOrNull(1)?.takeIf { parts.firstOrNull() == "site" }
 }

 /**
  * Example with id work: /site/work gives /, /site/work/a.html gives /a.html, and /site/workshop/x
  * gives null because the prefix must end at a slash or at the end of the path.
  */
 fun websitePathFromReferer(referer: String?, workspaceId: String): String? {
     val path = requestPathFromUrl(referer) ?: return null
     val prefix = "/site/$workspaceId"
     if (path != prefix && !path.startsWith("$prefix/")) return null
     return path.removePrefix(prefix).ifEmpty { "/" }
 }

 fun requestPathFromUrl(url: String?): String? {
     if (url.isNullOrBlank()) return null
     val parsed = runCatching { URI(url).path }.getOrNull()
     if (!parsed.isNullOrEmpty()) return parsed
     val rawPath = rawUrlPath(url) ?: return null
     return runCatching { URI("http://localhost$rawPath").path }.getOrNull() ?: rawPath
 }

 private fun rawUrlPath(url: String): String? {
     // Without a scheme separator the search starts at index 0, so a relative URL such as /x?y
     // yields /x.
     val authority = url.indexOf("://").let { if (it < 0) 0 else it + 3 }
     val pathStart = url.indexOf('/', authority).takeIf { it >= 0 }
         ?: return if (url.indexOf("://") >= 0) "/" else null
     val queryStart = url.indexOf('?', pathStart).takeIf { it >= 0 } ?: url.length
     val fragmentStart = url.indexOf('#', pathStart).takeIf { it >= 0 } ?: url.length
     // The path ends at whichever of ? and # comes first after its start.
     return url.substring(pathStart, minOf(queryStart, fragmentStart)).ifEmpty { "/" }
 }

 /**
  * Example: Referer /site/work/docs/page.html with id work gives /docs/page.html and then the root
  * directory /docs.
  */
 fun websiteRootDirectoryFromReferer(referer: String?, workspaceId: String): String? =
     websitePathFromReferer(referer, workspaceId)?.let(::websiteRootDirectory)

 /**
  * rootRelativePath must start with a slash: /docs with /img/a.png gives /docs/img/a.png, and the
  * site root leaves the path unchanged.
  */
 fun scopeRootRelativeWebsitePath(rootRelativePath: String, websiteDirectory: String): String =
     if (websiteDirectory == "/") rootRelativePath else "$websiteDirectory$rootRelativePath"

 /**
  * Matches whole segments, so /apiary and /sitemap.xml are not server paths while /api and /site/x
  * are.
  */
 fun isPocketServerPath(path: String): Boolean =
     path == "/api" || path.startsWith("/api/") ||
         path == "/site" || path.startsWith("/site/") ||
         path == "/browse" || path.startsWith("/browse/") ||
         path == "/files" || path.startsWith("/files/") ||
         path == "/admin" || path.startsWith("/admin/") ||
         path == "/" || path == "/ca.crt" || path == "/ca.cer" ||
         path == "/app.js" || path == "/i18n.js" || path == "/styles.css" ||
         path == "/vendor/vue.global.prod.js"

 /**
  * Uses the local scheme of the connection, so it reflects which connector accepted the call.
  */
 private fun ApplicationCall.isHttps(): Boolean =
     request.local.scheme.equals("https", ignoreCase = true)

 private fun ApplicationCall.setAccessCookie(token: String) {
     appendAuthCookie("pocket_access", token, SESSION_MAX_AGE_SECONDS)
 }

 internal fun ApplicationCall.setSessionCookie(token: String) {
     appendAuthCookie("pocket_session", token, SESSION_MAX_AGE_SECONDS)
 }

 /**
  * Clearing writes an empty value with Max-Age 0, which tells the browser to delete the cookie at
  * once.
  */
 internal fun ApplicationCall.clearSessionCookie() {
     appendAuthCookie("pocket_session", "", 0)
 }

 internal fun ApplicationCall.setAdminCookie(token: String) {
     appendAuthCookie("pocket_admin", token, SESSION_MAX_AGE_SECONDS)
 }

 internal fun ApplicationCall.setWorkspaceCookie(token: String) {
     appendAuthCookie("pocket_workspace", token, SESSION_MAX_AGE_SECONDS)
 }

 internal fun ApplicationCall.clearWorkspaceCookie() {
     appendAuthCookie("pocket_workspace", "", 0)
 }

 internal fun ApplicationCall.clearAdminCookie() {
     appendAuthCookie("pocket_admin", "", 0)
 }

 /**
  * Requests under /site/ or /browse/ and any path isPocketServerPath does not claim get an HTML
  * page; API and app paths get the JSON error. Example: /api/files gets JSON, /logo.png gets HTML.
  */
 private suspend fun ApplicationCall.respondAuthError(
     status: HttpStatusCode,
     error: ApiError,
     workspaceId: String? = null,
 ) {
     val requestPath = request.path()
     if (
         requestPath.startsWith("/site/") ||
         requestPath.startsWith("/browse/") ||
         !isPocketServerPath(requestPath)
     ) {
         Log.w(
             HTTP_LOG,
             "preview ${status.value} code=${error.code} workspace=${workspaceId.orEmpty()} uri=$requestPath",
         )
         // no-store keeps the browser from caching the error page in place of the real content.
         response.headers.append(HttpHeaders.CacheControl, "private, no-store")
         respondText(
             authRecoveryHtml(error, workspaceId, locale()),
             ContentType.Text.Html,
             status,
         )
     } else {
         respond(status, error)
     }
 }

 /**
  * Builds a page showing the message and a link back to the file list for the workspace. For the
  * two unauthorized codes its script copies tokens from sessionStorage into pocket_nav_* cookies
  * and reloads; the retry key stores the token signature, so the same set of tokens triggers at
  * most one reload.
  */
 private fun authRecoveryHtml(error: ApiError, workspaceId: String?, locale: AppLocale): String {
     val message = htmlEscape(error.message)
     val canRetry = error.code == "unauthorized" || error.code == "workspace_unauthorized"
     // A blank or missing workspace id links to / instead of /?workspace=.
     val fallback = workspaceId?.takeIf { it.isNotBlank() }
         ?.let { "/?workspace=${htmlEscape(it)}" }
         ?: "/"
     val fallbackText = htmlEscape(WebStrings.t(locale, "html.back_to_files"))
     return """
        <!DOCTYPE html>
        <html lang="${locale.htmlLang}">
        <head>
          <meta charset="utf-8">
          <meta name="viewport" content="width=device-width, initial-scale=1">
          <title>PocketServer</title>
        </head>
        <body>
          <p id="status">$message <a href="$fallback">$fallbackText</a></p>
          <script>
            (function () {
              var retry = ${if (canRetry) "true" else "false"};
              var admin = sessionStorage.getItem('pocket_admin') || '';
              var session = sessionStorage.getItem('pocket_session') || '';
              var workspace = sessionStorage.getItem('pocket_workspace') || '';
              var signature = admin + '|' + session + '|' + workspace;
              var retryKey = 'pocket_site_auth_retry';
              var secure = location.protocol === 'https:' ? '; Secure' : '';
              function write(name, value) {
                document.cookie = name + '=' + encodeURIComponent(value) + '; Path=/; Max-Age=43200; SameSite=Lax' + secure;
              }
              if (retry && signature !== '||' && sessionStorage.getItem(retryKey) !== signature) {
                sessionStorage.setItem(retryKey, signature);
                if (admin) write('pocket_nav_admin', admin);
                if (session) write('pocket_nav_session', session);
                if (workspace) write('pocket_nav_workspace', workspace);
                location.reload();
                return;
              }
              document.getElementById('status').textContent = '$message';
            })();
          </script>
        </body>
        </html>
    """.trimIndent()
 }

/**
 * Escapes the five HTML-special characters; example: <a href="x"> becomes &lt;a
 * href=&quot;x&quot;&gt;.
 */
internal fun htmlEscape(value: String): String = buildString(value.length) {
    value.forEach { char ->
        when (char) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&#39;")
            else -> append(char)
        }
    }
}

/**
 * RAW encoding writes the value as given with no extra escaping. Cookies are HttpOnly with path /
 * and SameSite=Lax, and get Secure only when this call arrived over HTTPS, so the HTTP connector
 * can still set them.
 */
private fun ApplicationCall.appendAuthCookie(name: String, value: String, maxAge: Int) {
    response.cookies.append(
        Cookie(
            name = name,
            value = value,
            encoding = CookieEncoding.RAW,
            maxAge = maxAge,
            path = "/",
            secure = isHttps(),
            httpOnly = true,
            extensions = mapOf("SameSite" to "Lax"),
        ),
    )
}

/**
 * Three outcomes: a storage-cached file, a website HTML or CSS file of at most 16 MiB read whole
 * so it can be rewritten, or a stream. Video extensions always skip the cache and go to streaming
 * with range support.
 */
internal suspend fun ApplicationCall.respondFile(
    storage: DirectFileStorage,
    path: String,
    disposition: ContentDisposition,
    websiteWorkspaceId: String? = null,
    websiteDirectory: String = "/",
) {
    // storage.cachedFile may return null, in which case the file is opened and handled below.
    val cachedFile = if (shouldBypassFileCache(path)) null else storage.cachedFile(path)
    if (cachedFile != null) {
        Log.i(HTTP_LOG, "cache ${cachedFile.name} bytes=${cachedFile.size}")
        return respondCachedFile(cachedFile, disposition, websiteWorkspaceId, websiteDirectory)
    }
    val file = storage.openFile(path)
    val size = file.size
    // Small website text files (up to 16 MiB) are read into memory and served like cached files.
    if (websiteWorkspaceId != null && isWebsiteTextFile(file, disposition) && size != null && size <= MAX_WEBSITE_REWRITE_BYTES) {
        // The file is closed in finally whether or not the read succeeds, because the CachedFile
        // built below holds only the bytes.
        val bytes = try {
            file.openInputAt(0).input.use { it.readBytes() }
        } finally {
            file.close()
        }
        // Wrapping the bytes as a CachedFile lets the path rewrite, navigation injection and
        // content-hash ETag in respondCachedFile apply to it.
        val injectedFile = CachedFile(
            name = file.name,
            bytes = bytes,
            mime = file.mime,
            modifiedAt = file.modifiedAt,
        )
        return respondCachedFile(injectedFile, disposition, websiteWorkspaceId, websiteDirectory)
    }
    // Ownership of file passes to respondStoredFile, which closes it on each of its paths.
    respondStoredFile(file, disposition)
}

/**
 * Only inline responses count; a download of the same HTML stays untouched.
 */
private fun isWebsiteTextFile(file: OpenedFile, disposition: ContentDisposition): Boolean {
    if (disposition != ContentDisposition.Inline) return false
    val contentType = viewContentType(file.name, file.mime)
    return contentType.match(ContentType.Text.Html) || contentType.match(ContentType.Text.CSS)
}

/**
 * Example: movie.MP4 gives mp4 and bypasses the cache, notes.txt does not, and a name without a
 * dot gives an empty extension and does not.
 */
fun shouldBypassFileCache(path: String): Boolean {
    val extension = path.substringAfterLast('.', "").lowercase()
    return extension in setOf("3gp", "3g2", "avi", "m4v", "mkv", "mov", "mp4", "ogg", "ogv", "webm")
}

/**
 * Same 16 MiB as MAX_WEBSITE_REWRITE_BYTES; larger HTML is not read.
 */
private const val MAX_WEBSITE_HTML_BYTES: Long = 16L * 1024L * 1024L

// Build-output directories that mark a folder as a bundled website.
private val WEBSITE_BUNDLE_DIRECTORIES = listOf("_astro", "_next")

/**
 * Returns the normalized path (no leading slash) when that file exists, else the first existing
 * index candidate, else null. A path with a . or .. segment throws from
 * normalizeWebsiteStoragePath.
 */
internal suspend fun findWebsiteEntryPath(storage: DirectFileStorage, path: String): String? {
    val normalizedPath = normalizeWebsiteStoragePath(path)
    if (websiteFileExists(storage, normalizedPath)) return normalizedPath
    return websiteIndexCandidates(normalizedPath).firstOrNull { candidate ->
        websiteFileExists(storage, candidate)
    }
}

/**
 * Storage errors from the cache lookup or open, an unknown or over-16-MiB size, and a non-HTML
 * type all give null. The bytes are decoded as UTF-8 whatever charset the file declares.
 */
internal suspend fun readWebsiteHtml(storage: DirectFileStorage, path: String): String? {
    val cachedFile = runCatching { storage.cachedFile(path) }.getOrNull()
    if (cachedFile != null) {
        if (!viewContentType(cachedFile.name, cachedFile.mime).match(ContentType.Text.Html)) return null
        return cachedFile.bytes.toString(Charsets.UTF_8)
    }
    val file = runCatching { storage.openFile(path) }.getOrNull() ?: return null
    try {
        val size = file.size ?: return null
        if (size > MAX_WEBSITE_HTML_BYTES) return null
        if (!viewContentType(file.name, file.mime).match(ContentType.Text.Html)) return null
        return file.openInputAt(0).input.use { input ->
            input.readBytes().toString(Charsets.UTF_8)
        }
    } finally {
        file.close()
    }
}

internal suspend fun websiteResourceExists(
    storage: DirectFileStorage,
    websiteDirectory: String,
    rootRelativePath: String
): Boolean {
    // Decode percent-escapes in the path; fall back to the raw path if it is not a valid URI.
    val decodedPath = runCatching { URI("http://localhost$rootRelativePath").path }
        .getOrDefault(rootRelativePath)
    // Example: directory /docs and /img/a%20b.png give /docs/img/a b.png.
    val filePath = if (websiteDirectory == "/") {
        decodedPath
    } else {
        websiteDirectory + decodedPath
    }
    // A direct file match wins; otherwise an index file inside that path as a directory also
    // counts.
    if (websiteFileExists(storage, filePath)) return true
    if (websiteIndexExists(storage, filePath)) return true
    return false
}

private suspend fun websiteFileExists(storage: DirectFileStorage, path: String): Boolean {
    return storage.isReadableFile(path)
}

private suspend fun websiteIndexExists(storage: DirectFileStorage, directory: String): Boolean {
    return websiteIndexCandidates(directory).any { candidate ->
        websiteFileExists(storage, candidate)
    }
}

/**
 * Example: for /docs it checks /docs/_astro and /docs/_next, at the root /_astro and /_next; one
 * readable directory is enough.
 */
internal suspend fun websiteHasBundleDirectory(storage: DirectFileStorage, directory: String): Boolean {
    return WEBSITE_BUNDLE_DIRECTORIES.any { bundleName ->
        val bundlePath = if (directory == "/") "/$bundleName" else "$directory/$bundleName"
        storage.isReadableDirectory(bundlePath)
    }
}

/**
 * Example: \docs\guide\ becomes docs/guide, and an empty or slash-only path becomes index.html.
 * The result has no leading slash, and any . or .. segment throws IllegalArgumentException.
 */
fun normalizeWebsiteStoragePath(path: String): String {
    val normalized = path
        .replace('\\', '/')
        .trim()
        .trimStart('/')
        .ifEmpty { "index.html" }
    val segments = normalized.split('/').filter { it.isNotEmpty() }
    require(segments.isNotEmpty()) { "Invalid website path" }
    require(segments.all { it != "." && it != ".." }) { "Invalid website path" }
    return segments.joinToString("/")
}

/**
 * Lists every parent directory from nearest to root. Example: docs/guide/page.html gives
 * /docs/guide, /docs, /; a single-segment path gives just /.
 */
internal fun websiteRootDirectoryCandidates(path: String): List<String> {
    val segments = normalizeWebsiteStoragePath(path).trim('/').split('/').filter { it.isNotEmpty() }
    return if (segments.isEmpty()) {
        listOf("/")
    } else {
        (segments.size - 1 downTo 0).map { count ->
            if (count == 0) "/" else "/" + segments.take(count).joinToString("/")
        }
    }
}

/**
 * Example: /a/b/ gives 2, and / or an empty string gives 0.
 */
internal fun websitePathDepth(path: String): Int =
    path.trim('/').takeIf { it.isNotEmpty() }?.split('/')?.size ?: 0

/**
 * A last segment containing a dot is treated as a file and dropped. Example: docs/guide/page.html
 * and docs/guide both give /docs/guide, but docs/v1.2 gives /docs, and an empty path becomes
 * index.html and so /.
 */
fun websiteRootDirectory(path: String): String {
    var segments = normalizeWebsiteStoragePath(path).trim('/').split('/').filter { it.isNotEmpty() }
    if (segments.isEmpty()) return "/"
    if ('.' in segments.last()) {
        segments = segments.dropLast(1)
    }
    return if (segments.isEmpty()) "/" else "/" + segments.joinToString("/")
}

/**
 * A null header never matches; * matches any tag, and W/ prefixes are ignored, so a weak "a"
 * matches a strong "a". Example: the header "x", W/"a" checked against "a" is true.
 */
internal fun String?.matchesEntityTag(entityTag: String): Boolean {
    val header = this ?: return false
    val tags = header.split(',').map { it.trim() }
    return tags.any {
        it == "*" || it == entityTag || it.removePrefix("W/") == entityTag.removePrefix("W/")
    }
}

/**
 * Serves an in-memory file; website HTML and CSS are rewritten first, so the stored etag no longer
 * fits and a tag from the final bytes is used instead.
 */
private suspend fun ApplicationCall.respondCachedFile(
    file: CachedFile,
    disposition: ContentDisposition,
    websiteWorkspaceId: String? = null,
    websiteDirectory: String = "/",
) {
    // Inline responses pick the type by extension; downloads use the stored MIME or octet-stream.
    val contentType = when (disposition) {
        ContentDisposition.Inline -> viewContentType(file.name, file.mime)
        else -> file.mime?.let { ContentType.parse(it) } ?: ContentType.Application.OctetStream
    }
    val isInlineHtml = disposition == ContentDisposition.Inline && contentType.match(ContentType.Text.Html)
    // Website HTML and CSS get their asset paths rewritten for the workspace.
    val canRewriteWebsiteAssets = websiteWorkspaceId != null &&
        (isInlineHtml || contentType.match(ContentType.Text.CSS))
    val body = if (canRewriteWebsiteAssets) {
        val rewritten = rewriteWebsiteAssetPaths(
            file.bytes.toString(Charsets.UTF_8),
            requireNotNull(websiteWorkspaceId),
            websiteDirectory,
        )
        // Navigation is injected into HTML only; CSS gets path rewriting alone. The locale is an
        // input, so the body and its tag can vary with it.
        val withNavigation = if (isInlineHtml) {
            injectWebsiteWorkspaceNavigation(rewritten, requireNotNull(websiteWorkspaceId), locale())
        } else {
            rewritten
        }
        withNavigation.toByteArray(Charsets.UTF_8)
    } else {
        file.bytes
    }
    // The tag is derived from the bytes actually sent, so any change in rewritten output gives a
    // new tag.
    val entityTag = if (canRewriteWebsiteAssets) {
        "\"website-${body.contentHashCode()}\""
    } else {
        file.etag
    }
    // Headers are appended before the check so the 304 also carries ETag and Cache-Control.
    response.headers.append(HttpHeaders.ETag, entityTag)
    response.headers.append(HttpHeaders.CacheControl, "private, max-age=$FILE_CACHE_MAX_AGE_SECONDS")
    if (request.headers[HttpHeaders.IfNoneMatch].matchesEntityTag(entityTag)) {
        Log.i(HTTP_LOG, "304 ${file.name} cache")
        respond(HttpStatusCode.NotModified)
        return
    }
    // Inline HTML goes out without Content-Disposition; every other response carries one with the
    // file name.
    if (!isInlineHtml) {
        response.headers.append(
            HttpHeaders.ContentDisposition,
            contentDisposition(file.name, disposition),
        )
    }
    respondBytes(body, contentType)
}

/**
 * Slashes and backslashes become underscores, the plain filename keeps printable ASCII only, and
 * filename* carries the full UTF-8 name. Example: a b/é.txt gives filename="a b__.txt" and
 * filename*=UTF-8''a%20b_%C3%A9.txt; a literal + is encoded as %2B first, so only spaces become
 * %20.
 */
private fun contentDisposition(fileName: String, disposition: ContentDisposition): String {
    val safeName = fileName.replace("\\", "_").replace("/", "_")
    val ascii = safeName.map { if (it.code in 32..126) it else '_' }.joinToString("")
    val encoded = URLEncoder.encode(safeName, Charsets.UTF_8).replace("+", "%20")
    return buildString {
        append(disposition.disposition)
        append("; filename=\"")
        append(ascii)
        append("\"; filename*=UTF-8''")
        append(encoded)
    }
}

/**
 * 把已打开的文件作为响应输出：处理条件请求（ETag / If-None-Match / If-Range）、
 * 字节范围和流式正文。
 */
internal suspend fun ApplicationCall.respondStoredFile(
    file: OpenedFile,
    disposition: ContentDisposition
) {
    val contentType =
        if (disposition == ContentDisposition.Inline) viewContentType(file.name, file.mime)
        else file.mime?.let(ContentType::parse) ?: ContentType.Application.OctetStream
    // No ETag exists when the file has no modification time; then no Cache-Control is sent and
    // If-None-Match is never checked.
    val etag = entityTag(file)
    val rangeHeader = request.headers[HttpHeaders.Range]
    val size = file.size
    // An unknown size disables ranges. When etag is null the If-Range header is not compared and
    // the range still applies.
    val rangeResult = when {
        size == null -> ByteRangeResult.None
        // If-Range 与当前 ETag 不符时忽略 Range，返回整个文件
        request.headers[HttpHeaders.IfRange].let { it != null && etag != null && it != etag } ->
            ByteRangeResult.None
        else -> parseByteRange(rangeHeader, size) ?: ByteRangeResult.None
    }
    if (file.size != null) {
        response.headers.append(HttpHeaders.AcceptRanges, "bytes")
    }
    val htmlDocument = disposition == ContentDisposition.Inline &&
        contentType.match(ContentType.Text.Html)
    if (etag != null) {
        response.headers.append(HttpHeaders.ETag, etag)
        // 私有缓存一小时，不落进共享代理。
        response.headers.append(HttpHeaders.CacheControl, "private, max-age=$FILE_CACHE_MAX_AGE_SECONDS")
        // The 304 check comes before range handling, so a matching If-None-Match wins even over an
        // unsatisfiable Range.
        if (request.headers[HttpHeaders.IfNoneMatch].matchesEntityTag(etag)) {
            Log.i(HTTP_LOG, "304 ${file.name} ifNoneMatch=${request.headers[HttpHeaders.IfNoneMatch]}")
            file.close()
            respond(HttpStatusCode.NotModified)
            return
        }
    }
    if (rangeResult is ByteRangeResult.Invalid) {
        file.close()
        file.size?.let { totalSize ->
            response.headers.append(HttpHeaders.ContentRange, "bytes */$totalSize")
        }
        respond(HttpStatusCode(416, "Range Not Satisfiable"))
        return
    }
    val range = (rangeResult as? ByteRangeResult.Valid)?.range
    // Without a range the body starts at 0 and length is the file size, which is null when the
    // size is unknown; the stream is then copied to its end.
    val start = range?.start ?: 0L
    val length = range?.length ?: file.size
    val status = if (range == null) {
        HttpStatusCode.OK
    } else {
        // Example: bytes=500- on a 1000-byte file sends 206 with Content-Range bytes 500-999/1000.
        response.headers.append(
            HttpHeaders.ContentRange,
            "bytes ${range.start}-${range.endInclusive}/${file.size}"
        )
        HttpStatusCode.PartialContent
    }
    // 内联 HTML 不附加 Content-Disposition。
    if (!htmlDocument) {
        response.headers.append(
            HttpHeaders.ContentDisposition,
            contentDisposition(file.name, disposition)
        )
    }
    try {
        // The writer block closes the file in its finally once copying ends; the outer catch
        // closes it when respondBytesWriter itself throws.
        respondBytesWriter(contentType, status, length) {
            try {
                // openInputAt may already be positioned at start; otherwise the stream is skipped
                // forward, and if it ends before start the block returns without writing a body.
                val opened = file.openInputAt(start)
                opened.input.use { stream ->
                    if (!opened.positioned && !stream.skipFully(start)) return@respondBytesWriter
                    copyFrom(stream, length)
                }
            } finally {
                file.close()
            }
        }
    } catch (throwable: Throwable) {
        // 写出失败时释放文件后再抛出。
        file.close()
        throw throwable
    }
}

/**
 * The tag combines size and modification time, so a change in either gives a new tag; an unknown
 * size is written as -1. Example: size 2048 and modifiedAt 42 give "2048-42" in quotes.
 */
private fun entityTag(file: OpenedFile): String? {
    val modifiedAt = file.modifiedAt ?: return null
    return "\"${file.size ?: -1L}-$modifiedAt\""
}

// This part of the file's top-level functions covers matching entity tags, parsing byte
// ranges, copying and skipping stream data, choosing content types, building content
// disposition headers and reading web assets.

private fun parseByteRange(header: String?, size: Long): ByteRangeResult {
    // Accepts one range only. Example with size 1000: bytes=-200 gives 800-999, bytes=500- gives
    // 500-999, bytes=900-5000 is clamped to 900-999. A missing header gives None, while an empty
    // file, a unit other than bytes, several ranges, bytes=- or a start at or past the size give
    // Invalid.
    if (header == null) return ByteRangeResult.None
    if (size <= 0L || !header.startsWith("bytes=")) return ByteRangeResult.Invalid
    val ranges = header.removePrefix("bytes=").split(',')
    if (ranges.size != 1) return ByteRangeResult.Invalid
    val parts = ranges[0].trim().split('-', limit = 2)
    if (parts.size != 2) return ByteRangeResult.Invalid
    val start = parts[0].trim()
    val end = parts[1].trim()
    if (start.isEmpty() && end.isEmpty()) return ByteRangeResult.Invalid
    return if (start.isEmpty()) {
        val suffix = end.toLongOrNull() ?: return ByteRangeResult.Invalid
        if (suffix <= 0L) return ByteRangeResult.Invalid
        // A suffix longer than the file starts at 0, so bytes=-5000 on 1000 bytes gives 0-999.
        ByteRangeResult.Valid(ByteRange((size - suffix).coerceAtLeast(0L), size - 1L))
    } else {
        val rangeStart = start.toLongOrNull()
            ?.takeIf { it in 0 until size }
            ?: return ByteRangeResult.Invalid
        val rangeEnd = if (end.isEmpty()) size - 1L else {
            (end.toLongOrNull() ?: return ByteRangeResult.Invalid).coerceAtMost(size - 1L)
        }
        // Example: bytes=700-600 is Invalid.
        if (rangeEnd < rangeStart) return ByteRangeResult.Invalid
        ByteRangeResult.Valid(ByteRange(rangeStart, rangeEnd))
    }
}

/**
 * skip may return 0 before the end, so a single read then decides: it advances one byte, or at end
 * of stream makes the function return false. Runs on streamIo because both calls block.
 */
private suspend fun InputStream.skipFully(bytes: Long): Boolean = withContext(streamIo) {
    var remaining = bytes
    while (remaining > 0L) {
        val skipped = skip(remaining)
        if (skipped > 0L) {
            remaining -= skipped
        } else {
            if (read() < 0) return@withContext false
            remaining -= 1L
        }
    }
    true
}

/**
 * A null length copies until end of stream. Each read is capped at the buffer size or the
 * remaining count, so 100000 bytes are read as 65536 and then 34464.
 */
private suspend fun ByteWriteChannel.copyFrom(input: InputStream, length: Long?) {
    val buffer = ByteArray(65_536)
    var remaining = length
    while (remaining == null || remaining > 0) {
        val maxRead = remaining?.coerceAtMost(buffer.size.toLong())?.toInt() ?: buffer.size
        val bytesRead = withContext(streamIo) {
            val read = input.read(buffer, 0, maxRead)
            // A zero-length read falls back to a single-byte read, which blocks until data or end
            // of stream arrives instead of looping without progress.
            if (read != 0) read else {
                val next = input.read()
                if (next < 0) -1 else {
                    buffer[0] = next.toByte()
                    1
                }
            }
        }
        // End of stream stops the loop even when remaining is still above zero.
        if (bytesRead < 0) break
        writeFully(buffer, 0, bytesRead)
        if (remaining != null) remaining -= bytesRead
    }
}

// 拡張子から表示用の ContentType を決める。`ogg` は端末の MIME が audio/ または video/ のときだけ
// それを使い、それ以外は audio/ogg にする。未対応の拡張子は端末の MIME を使い、
// 無ければオクテット ストリームを返す。
fun viewContentType(fileName: String, mime: String?): ContentType =
    when (fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "ogg" -> ContentType.parse(
            mime?.takeIf { it.startsWith("audio/") || it.startsWith("video/") } ?: "audio/ogg"
        )
        "svg" -> ContentType.parse("image/svg+xml")
        "srt" -> ContentType.parse("text/plain; charset=UTF-8")
        "txt" -> ContentType.parse("text/plain; charset=UTF-8")
        "vtt" -> ContentType.parse("text/vtt; charset=UTF-8")
        "html", "htm" -> ContentType.parse("text/html; charset=UTF-8")
        "css" -> ContentType.Text.CSS
        "js", "mjs" -> ContentType.Text.JavaScript
        "json" -> ContentType.Application.Json
        "png" -> ContentType.Image.PNG
        "jpg", "jpeg" -> ContentType.Image.JPEG
        "gif" -> ContentType.Image.GIF
        "bmp" -> ContentType.parse("image/bmp")
        "ico" -> ContentType.parse("image/x-icon")
        "webp" -> ContentType.parse("image/webp")
        "avif" -> ContentType.parse("image/avif")
        "flac" -> ContentType.parse("audio/flac")
        "aac" -> ContentType.parse("audio/aac")
        "aif", "aiff" -> ContentType.parse("audio/aiff")
        "amr" -> ContentType.parse("audio/amr")
        "m4a" -> ContentType.parse("audio/mp4")
        "mid", "midi" -> ContentType.parse("audio/midi")
        "mp3" -> ContentType.parse("audio/mpeg")
        "oga" -> ContentType.parse("audio/ogg")
        "opus" -> ContentType.parse("audio/ogg")
        "wav" -> ContentType.parse("audio/wav")
        "wma" -> ContentType.parse("audio/x-ms-wma")
        "weba" -> ContentType.parse("audio/webm")
        "3g2" -> ContentType.parse("video/3gpp2")
        "3gp" -> ContentType.parse("video/3gpp")
        "avi" -> ContentType.parse("video/x-msvideo")
        "m4v" -> ContentType.parse("video/mp4")
        "mkv" -> ContentType.parse("video/x-matroska")
        "mp4" -> ContentType.parse("video/mp4")
        "mov" -> ContentType.parse("video/quicktime")
        "ogv" -> ContentType.parse("video/ogg")
        "webm" -> ContentType.parse("video/webm")
        "epub" -> ContentType.parse("application/epub+zip")
        "ttf" -> ContentType.parse("font/ttf")
        "woff" -> ContentType.parse("font/woff")
        "woff2" -> ContentType.parse("font/woff2")
        else -> mime?.let { ContentType.parse(it) } ?: ContentType.Application.OctetStream
    }

// OPF が宣言した種別を優先し、無いか不正なら拡張子の表(viewContentType)へ。
internal fun epubContentType(mediaType: String?, fileName: String): ContentType {
    // Example: application/xhtml+xml is used as given; a null or unparseable media type falls back
    // to the extension table with no device MIME, so an unknown extension gives octet-stream.
    return mediaType?.let { runCatching { ContentType.parse(it) }.getOrNull() }
        ?: viewContentType(fileName, null)
}

// 読書進捗のパスは形式だけを検査する: 長さ 2〜4096、先頭が '/'、空でないセグメントに分解できること。
internal fun isValidReadingProgressPath(path: String): Boolean =
    path.length in 2..4096 && path.startsWith('/') && runCatching {
        // Any exception thrown while splitting the path makes it invalid.
        DirectFileStorage.segments(path).isNotEmpty()
    }.getOrDefault(false)

/**
 * Reads the whole asset into memory; AssetManager.open throws if the path is missing from the APK
 * assets.
 */
private fun readWebAsset(context: Context, path: String): ByteArray =
    context.assets.open(path).use { it.readBytes() }
