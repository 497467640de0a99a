package com.cyrarex.pocketserver.server

import android.content.Context
import com.cyrarex.pocketserver.R
import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.data.ServerConfig
import com.cyrarex.pocketserver.data.WorkspaceConfig
import com.cyrarex.pocketserver.data.decodeWorkspaces
import com.cyrarex.pocketserver.data.hasAdminPassword
import com.cyrarex.pocketserver.network.NetworkUtils
import com.cyrarex.pocketserver.security.AccessTokenStore
import com.cyrarex.pocketserver.security.PinDigest
import com.cyrarex.pocketserver.security.SessionStore
import com.cyrarex.pocketserver.tls.CertificateManager
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.applicationEnvironment
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class PocketServer(
    context: Context,
    private val config: ServerConfig,
    private val onIpLocked: (String, Int) -> Unit = { _, _ -> },
) {
    private val applicationContext = context.applicationContext
    private val sessions = SessionStore()
    private val accessTokens = AccessTokenStore()
    private val adminSessions = SessionStore()
    private val workspaceSessions = SessionStore()
    private val workspaceSessionIds = ConcurrentHashMap<String, String>()
    private val rateLimiter = LoginRateLimiter()
    private val certificateManager = CertificateManager(applicationContext)
    private var engine: EmbeddedServer<*, *>? = null
    private val started = AtomicBoolean(false)

    var certificateFingerprint: String? = null
        private set
    var caFingerprint: String? = null
        private set
    fun getAccessToken(): String = accessTokens.currentToken()
    fun refreshAccessToken(): String = accessTokens.rotate()

    fun start() {
        check(!started.get()) { applicationContext.getString(R.string.error_already_started) }
        val rootPath = checkNotNull(config.rootPath) { applicationContext.getString(R.string.error_choose_folder) }
        val digest = PinDigest(
            checkNotNull(config.pinSalt) { applicationContext.getString(R.string.error_set_pin) },
            checkNotNull(config.pinHash) { applicationContext.getString(R.string.error_set_pin) },
        )
        // The admin digest exists only when an admin password is configured, and then both salt
        // and hash are required.
        val adminDigest = if (config.hasAdminPassword) {
            PinDigest(
                checkNotNull(config.adminSalt) { applicationContext.getString(R.string.error_incomplete_admin) },
                checkNotNull(config.adminHash) { applicationContext.getString(R.string.error_incomplete_admin) },
            )
        } else {
            null
        }
        // Turning on the whitelist with an empty list would lock out every client, so it is
        // rejected.
        require(!config.ipWhitelistEnabled || config.ipWhitelist.isNotEmpty()) {
            applicationContext.getString(R.string.error_whitelist_empty)
        }
        require(config.httpsEnabled || config.httpEnabled) {
            applicationContext.getString(R.string.error_need_http_or_https)
        }
        if (config.httpsEnabled) {
            // Ports below 1024 are rejected.
            require(config.port in 1024..65535) {
                applicationContext.getString(R.string.error_https_port_range)
            }
        }
        if (config.httpEnabled) {
            require(config.httpPort in 1024..65535) {
                applicationContext.getString(R.string.error_http_port_range)
            }
            // When both protocols are on they cannot share one port.
            require(!config.httpsEnabled || config.httpPort != config.port) {
                applicationContext.getString(R.string.error_ports_must_differ)
            }
        }

        // This must run before the engine is built, because Netty reads these system properties
        // when its classes are first initialized.
        configureNettyForAndroid()
        val networkAddressesAtStart = NetworkUtils.localIpv4Addresses(applicationContext)
        val certificate = if (config.httpsEnabled) {
            certificateManager.loadOrCreate(
                dnsNames = listOf("localhost", "pocketserver.local"),
                ipAddresses = listOf("127.0.0.1") + networkAddressesAtStart,
            )
        } else {
            null
        }
        certificateFingerprint = certificate?.fingerprint
        caFingerprint = certificate?.caFingerprint
        // The two built-in workspaces are used only when the stored list decodes to nothing.
        val workspaces = decodeWorkspaces(config.workspacesJson).ifEmpty {
            listOf(
                WorkspaceConfig(
                    id = "personal",
                    name = applicationContext.getString(R.string.default_personal_name),
                    description = applicationContext.getString(R.string.default_personal_description),
                    rules = "个人资料",
                    isDefault = true,
                ),
                WorkspaceConfig(
                    id = "work",
                    name = applicationContext.getString(R.string.default_work_name),
                    description = applicationContext.getString(R.string.default_work_description),
                    rules = "工作",
                    isDefault = true,
                ),
            )
        }
        val workspaceRegistry = WorkspaceRegistry(rootPath, workspaces)
        workspaceRegistry.prepareDirectories(filesAccessEnabled = false)
        // Engine creation and start share one try so that any failure resets the engine and both
        // fingerprints before rethrowing. The started flag is set only after a successful start,
        // so start may be called again.
        return try {
        engine = embeddedServer(Netty, applicationEnvironment {}, {
            tcpKeepAlive = true
            runningLimit = 16
            // Zero turns off the request read timeout. The write timeout of 86,400 seconds (one
            // day) lets long transfers finish.
            requestReadTimeoutSeconds = 0
            responseWriteTimeoutSeconds = 86_400

            if (config.httpEnabled) {
                connector {
                    host = "0.0.0.0"
                    port = config.httpPort
                }
            }
            if (config.httpsEnabled) {
                sslConnector(
                    keyStore = requireNotNull(certificate).keyStore,
                    keyAlias = certificate.alias,
                    keyStorePassword = { certificate.password.copyOf() },
                    privateKeyPassword = { certificate.password.copyOf() },
                ) {
                    host = "0.0.0.0"
                    port = config.port
                }
            }
        }) {
            configureApplication(
                applicationContext = applicationContext,
                workspaceRegistry = workspaceRegistry,
                configStore = ConfigStore(applicationContext),
                pinDigest = digest,
                nativeUploadEnabled = true,
                accessTokens = accessTokens,
                accessTokenEnabled = config.accessTokenEnabled,
                adminPinDigest = adminDigest,
                sessions = sessions,
                adminSessions = adminSessions,
                workspaceSessions = workspaceSessions,
                workspaceSessionIds = workspaceSessionIds,
                rateLimiter = rateLimiter,
                ipWhitelistEnabled = config.ipWhitelistEnabled,
                ipWhitelist = config.ipWhitelist.toSet(),
                onIpLocked = onIpLocked,
                httpsPort = if (config.httpsEnabled) config.port else null,
                httpPort = if (config.httpEnabled) config.httpPort else null,
                httpEnabled = config.httpEnabled,
                httpsEnabled = config.httpsEnabled,
                clientCaPem = certificate?.caPem,
            )
        }
        engine!!.start(wait = false)
        started.set(true)
        } catch (error: Throwable) {
            engine = null
            certificateFingerprint = null
            caFingerprint = null
            throw error
        }
    }

    fun stop() {
        // getAndSet makes stop idempotent. Only the first call after a successful start clears
        // state, and later calls return at once.
        if (!started.getAndSet(false)) return
        // Sessions, tokens and lockouts are cleared, so no login or rate-limit state survives a
        // restart.
        sessions.clear()
        adminSessions.clear()
        workspaceSessions.clear()
        workspaceSessionIds.clear()
        accessTokens.clear()
        rateLimiter.clear()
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
