/*
 * Builds the home screen of a local file server app entirely in code and keeps it in step with the
 * shared server runtime state. onCreate builds the view tree, assigning every lateinit view field,
 * and only then collects ServerRuntime.state on the main thread. Each emitted state goes through
 * refreshRuntime, which restyles the status card, builds the reachable URLs, shows or hides the QR
 * section and refreshes the device card. Starting the server reads the config once and checks the
 * folder, its readability and the PIN, then the notification permission, before starting the
 * foreground service. Stopping marks the runtime as stopping and stops the service.
 */
package com.cyrarex.pocketserver

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.Button
import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.data.hasPin
import com.cyrarex.pocketserver.device.DeviceInfo
import com.cyrarex.pocketserver.network.NetworkUtils
import com.cyrarex.pocketserver.runtime.RuntimeState
import com.cyrarex.pocketserver.runtime.RuntimeStatus
import com.cyrarex.pocketserver.runtime.ServerRuntime
import com.cyrarex.pocketserver.service.PocketServerService
import com.cyrarex.pocketserver.storage.DirectFileStorage
import com.cyrarex.pocketserver.ui.NativeUi
import com.cyrarex.pocketserver.ui.QrEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : Activity() {

    /**
     * Main.immediate keeps collection and view updates on the UI thread, and SupervisorJob stops
     * one failed launch from cancelling the others, such as the long-lived state collector; the
     * scope is cancelled in onDestroy.
     */
    private val screenScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var statusView: TextView
    private lateinit var addressView: TextView
    private lateinit var serverButton: Button
    private lateinit var transitionIndicator: ProgressBar
    private lateinit var deviceNameView: TextView
    private lateinit var deviceMetaView: TextView
    private lateinit var deviceNetworkView: TextView
    private lateinit var qrView: ImageView
    private lateinit var qrHint: TextView
    private lateinit var openBrowserButton: Button
    private lateinit var copyUrlButton: Button
    private lateinit var refreshAccessUrlButton: Button
    /**
     * URL currently encoded in the QR image, or null while the QR section is hidden; the QR tap,
     * open and copy actions read it, and showQr compares against it to skip re-encoding an
     * unchanged URL.
     */
    private var renderedQrContent: String? = null
    /**
     * Lazy so the store is created with the activity as its context only on first use, not during
     * construction.
     */
    private val configStore by lazy { ConfigStore(this) }
    /**
     * Set only when a notification permission request is made on behalf of a start, so
     * onRequestPermissionsResult starts the server just for that request.
     */
    private var startAfterNotificationPermission: Boolean = false
    /**
     * Copied from the config on each start attempt and read later, because the start may be
     * deferred until the permission result arrives.
     */
    private var startWithBackgroundRunning: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NativeUi.applyWindow(this)
        // The views must exist before the collector below launches, since refreshRuntime writes to
        // the lateinit view fields.
        setContentView(buildContent())
        // Runs until screenScope is cancelled, re-rendering the status, address, QR and device
        // cards for every state the runtime emits.
        screenScope.launch {
            ServerRuntime.state.collectLatest { refreshRuntime(it) }
        }
        refreshDeviceCard()
    }

    override fun onResume() {
        super.onResume()
        // Device name and LAN addresses are not observed, so they are re-read each time the screen
        // returns to the foreground.
        refreshDeviceCard()
    }

    override fun onDestroy() {
        // Cancelling before super stops the state collector, so it no longer writes to the views
        // of a destroyed activity.
        screenScope.cancel()
        super.onDestroy()
    }

    /**
     * Returns a ScrollView wrapping one vertical LinearLayout of cards, and assigns every lateinit
     * view field along the way.
     */
    private fun buildContent(): View {
        val scroll = ScrollView(this).apply {
            setBackgroundColor(NativeUi.Background)
            clipToPadding = true
            isVerticalScrollBarEnabled = false
            setPadding(dp(20), 0, dp(20), 0)
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        scroll.addView(root)
        NativeUi.applySafeArea(scroll, scroll, topDp = 24, bottomDp = 32)

        // Brand header
        root.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    ImageView(context).apply {
                        contentDescription = getString(R.string.app_name)
                        setImageResource(R.drawable.ic_app_icon)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                    },
                    LinearLayout.LayoutParams(dp(44), dp(44))
                )
                addView(
                    LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(dp(12), 0, 0, 0)
                        addView(NativeUi.text(context, getString(R.string.app_name), 17f, NativeUi.TextPrimary, true))
                        addView(NativeUi.eyebrow(context, "LOCAL FILE SERVER"), NativeUi.wrap(context, top = 2))
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                addView(
                    NativeUi.iconButton(context, R.drawable.ic_settings, getString(R.string.action_open_settings)).apply {
                        setOnClickListener { startActivity(Intent(context, SettingsActivity::class.java)) }
                    },
                    LinearLayout.LayoutParams(dp(48), dp(48))
                )
            },
            NativeUi.wrap(this, bottom = 24)
        )

        root.addView(NativeUi.title(this, getString(R.string.home_title), 27f), NativeUi.wrap(this))
        root.addView(
            NativeUi.text(this, getString(R.string.home_subtitle), 14f, NativeUi.TextSecondary),
            NativeUi.wrap(this, top = 4, bottom = 20)
        )

        // Server status card
        root.addView(
            NativeUi.card(this).apply {
                addView(NativeUi.eyebrow(context, "SERVER STATUS"), NativeUi.wrap(context))
                // Placeholder text only; refreshRuntime replaces the text, color and rounded
                // background on every state.
                statusView = NativeUi.text(context, getString(R.string.status_stopped), 19f, NativeUi.TextPrimary, true).apply {
                    setPadding(dp(12), dp(10), dp(12), dp(10))
                }
                addView(
                    LinearLayout(context).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        addView(statusView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                        // Hidden here; refreshRuntime shows it only while the status is STARTING
                        // or STOPPING.
                        transitionIndicator = ProgressBar(context).apply {
                            visibility = View.GONE
                            indeterminateTintList = ColorStateList.valueOf(NativeUi.Warning)
                        }
                        addView(transitionIndicator, LinearLayout.LayoutParams(dp(24), dp(24)).apply { marginStart = dp(12) })
                    },
                    NativeUi.wrap(context, 10)
                )
                // Selectable so addresses can be copied by hand, and it has a LinkMovementMethod
                // so the ClickableSpans added by setClickableUrls respond to taps.
                addressView = NativeUi.text(context, getString(R.string.address_placeholder), 14f, NativeUi.TextSecondary).apply {
                    setPadding(0, dp(12), 0, 0)
                    setTextIsSelectable(true)
                    movementMethod = LinkMovementMethod.getInstance()
                }
                addView(addressView, NativeUi.wrap(context))
                serverButton = NativeUi.button(context, getString(R.string.action_start_server)).apply {
                    // toggleServer decides between start and stop from the runtime status, not
                    // from the button label.
                    setOnClickListener { toggleServer() }
                }
                addView(serverButton, NativeUi.wrap(context, top = 16))
            },
            NativeUi.wrap(this, bottom = 14)
        )

        root.addView(buildDeviceCard(), NativeUi.wrap(this, bottom = 14))

        // QR Code / access
        root.addView(
            NativeUi.card(this).apply {
                addView(NativeUi.eyebrow(context, "QUICK ACCESS"), NativeUi.wrap(context))
                addView(NativeUi.text(context, getString(R.string.quick_access_title), 18f, NativeUi.TextPrimary, true), NativeUi.wrap(context, top = 8))
                // Hidden until showQr runs; the white rounded background gives the code contrast
                // for scanning.
                qrView = ImageView(context).apply {
                    contentDescription = getString(R.string.qr_content_description)
                    visibility = View.GONE
                    background = NativeUi.rounded(context, Color.WHITE, NativeUi.Border, radius = 16)
                    setPadding(dp(12), dp(12), dp(12), dp(12))
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }
                // Both the view and the bitmap encoded in showQr use dp(240), so the image fills
                // the square without rescaling.
                val qrSize = dp(240)
                addView(qrView, LinearLayout.LayoutParams(qrSize, qrSize).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = dp(16)
                    bottomMargin = dp(10)
                })
                qrHint = NativeUi.text(context, getString(R.string.qr_hint_http), 13f, NativeUi.TextSecondary).apply {
                    gravity = Gravity.CENTER
                    visibility = View.GONE
                    setPadding(0, 0, 0, dp(10))
                }
                addView(qrHint, NativeUi.wrap(context))
                // Opens the same URL that the QR encodes, and does nothing while no QR is
                // rendered.
                qrView.setOnClickListener {
                    renderedQrContent?.let { url -> openInBrowser(url) }
                }
                openBrowserButton = NativeUi.button(context, getString(R.string.action_open_browser), primary = false).apply {
                    visibility = View.GONE
                    setOnClickListener { renderedQrContent?.let { url -> openInBrowser(url) } }
                }
                addView(openBrowserButton, NativeUi.wrap(context))
                copyUrlButton = NativeUi.button(context, getString(R.string.action_copy_url), primary = false).apply {
                    visibility = View.GONE
                    setOnClickListener { copyAccessUrl() }
                }
                addView(copyUrlButton, NativeUi.wrap(context, top = 8))
                // showQr makes this button visible only when token access is enabled.
                refreshAccessUrlButton = NativeUi.button(context, getString(R.string.action_refresh_access_url), primary = false).apply {
                    visibility = View.GONE
                    setOnClickListener { refreshAccessUrl() }
                }
                addView(refreshAccessUrlButton, NativeUi.wrap(context, top = 8))
            },
            NativeUi.wrap(this, bottom = 14)
        )

        // Usage tips
        root.addView(
            NativeUi.card(this).apply {
                background = NativeUi.rounded(context, Color.rgb(239, 244, 253), stroke = Color.TRANSPARENT, radius = 16)
                addView(NativeUi.text(context, getString(R.string.tips_title), 13f, NativeUi.Accent, true), NativeUi.wrap(context))
                addView(NativeUi.text(context, getString(R.string.tips_body), 13f, NativeUi.TextSecondary), NativeUi.wrap(context, top = 4))
            },
            NativeUi.wrap(this)
        )
        return scroll
    }

    /**
     * While the status is RUNNING or STARTING, this stops the server. It marks the runtime as
     * stopping first, so the UI switches to STOPPING and disables the button at once, then stops
     * the service with an ACTION_STOP intent. Otherwise it checks three things in order: a root
     * folder is chosen, the folder is readable and a PIN is set. The first check that fails shows
     * a toast and nothing starts.
     */
    private fun toggleServer() {
        // STARTING counts as on, so a tap during startup stops the server instead of starting it
        // twice.
        if (ServerRuntime.state.value.status == RuntimeStatus.RUNNING || ServerRuntime.state.value.status == RuntimeStatus.STARTING) {
            ServerRuntime.markStopping(getString(R.string.runtime_stopping))
            stopService(Intent(this, PocketServerService::class.java).setAction(PocketServerService.ACTION_STOP))
            return
        }
        screenScope.launch {
            // first() takes a single snapshot of the config instead of observing it.
            val config = configStore.config.first()
            val root = config.rootPath
            if (root == null) {
                toast(getString(R.string.toast_select_folder))
                return@launch
            }
            if (!DirectFileStorage.isReadable(this@MainActivity, root)) {
                toast(getString(R.string.toast_storage_permission))
                return@launch
            }
            if (!config.hasPin) {
                toast(getString(R.string.toast_set_pin))
                return@launch
            }
            // Stored in a field because startServerService may run later, from the permission
            // callback.
            startWithBackgroundRunning = config.backgroundRunningEnabled
            startServerWithNotificationPermission()
        }
    }

    /**
     * Starts the service in the foreground with ACTION_START, then asks for a battery optimization
     * exemption only when background running is enabled.
     */
    private fun startServerService() {
        startForegroundService(Intent(this, PocketServerService::class.java).setAction(PocketServerService.ACTION_START))
        if (startWithBackgroundRunning) {
            requestUnrestrictedBackground()
        }
    }

    private fun requestUnrestrictedBackground() {
        // Returns without prompting when no PowerManager is available or the app is already
        // exempt.
        val powerManager = getSystemService(PowerManager::class.java) ?: return
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) return
        // If no activity handles the settings intent, the failure is swallowed, and the service
        // started just before keeps running.
        runCatching {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }
    }

    /**
     * On Android 13 and later, posting notifications needs a runtime permission. If it is missing,
     * the start is deferred to onRequestPermissionsResult and a flag is set. Earlier versions, or
     * an already granted permission, start at once.
     */
    private fun startServerWithNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            startAfterNotificationPermission = true
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
        } else {
            startServerService()
        }
    }

    /**
     * Reacts only to this screen's notification request while a start is pending. The flag is
     * cleared first, so a repeated callback cannot start twice. firstOrNull treats empty grant
     * results, as in a cancelled dialog, as a denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_NOTIFICATIONS && startAfterNotificationPermission) {
            startAfterNotificationPermission = false
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                startServerService()
            } else {
                toast(getString(R.string.toast_notification_permission))
            }
        }
    }

    /**
     * Maps each status to a label, a text color and a background tint. STARTING and STOPPING share
     * the warning colors.
     */
    private fun refreshRuntime(state: RuntimeState) {
        val (statusText, statusColor, statusBg) = when (state.status) {
            RuntimeStatus.STOPPED -> Triple(getString(R.string.status_stopped), NativeUi.TextSecondary, Color.rgb(241, 244, 248))
            RuntimeStatus.STARTING -> Triple(getString(R.string.status_starting), NativeUi.Warning, Color.rgb(255, 247, 230))
            RuntimeStatus.RUNNING -> Triple(getString(R.string.status_running), NativeUi.Success, Color.rgb(232, 248, 240))
            RuntimeStatus.STOPPING -> Triple(getString(R.string.status_stopping), NativeUi.Warning, Color.rgb(255, 247, 230))
            RuntimeStatus.ERROR -> Triple(getString(R.string.status_error), NativeUi.Danger, Color.rgb(255, 239, 239))
        }
        // The runtime message is added on a new line only for ERROR. For every non-running status
        // it also replaces the address text further down.
        val statusDetail = state.message?.takeIf { state.status == RuntimeStatus.ERROR }?.let { "\n$it" }.orEmpty()
        statusView.text = "$statusText$statusDetail"
        statusView.setTextColor(statusColor)
        statusView.background = NativeUi.rounded(this, statusBg, 0, radius = 12)

        val stopping = state.status == RuntimeStatus.STOPPING
        val running = state.status == RuntimeStatus.RUNNING
        val starting = state.status == RuntimeStatus.STARTING
        // Spinner appears only during the two transition states.
        transitionIndicator.visibility = if (stopping || starting) View.VISIBLE else View.GONE
        serverButton.text = when {
            stopping -> getString(R.string.status_stopping)
            running || starting -> getString(R.string.action_stop_server)
            else -> getString(R.string.action_start_server)
        }
        // Disabled while stopping, so no further start or stop can be sent until the runtime
        // leaves STOPPING.
        serverButton.isEnabled = !stopping
        serverButton.background = when {
            running || starting -> NativeUi.rounded(this, Color.rgb(255, 241, 241), stroke = Color.rgb(247, 205, 205), radius = 14)
            stopping -> NativeUi.rounded(this, Color.rgb(241, 244, 248), stroke = NativeUi.Border, radius = 14)
            else -> NativeUi.buttonBackground(this, primary = true)
        }
        serverButton.setTextColor(
            when {
                running || starting -> NativeUi.Danger
                stopping -> NativeUi.TextSecondary
                else -> Color.WHITE
            }
        )

        // Without any LAN address the server is only reachable through loopback
        val localOnly = state.status == RuntimeStatus.RUNNING && state.addresses.isEmpty()
        // The loopback host replaces the empty address list only while RUNNING. In other states
        // the empty list leaves no URLs.
        val hosts = if (localOnly) listOf(LOOPBACK_HOST) else state.addresses
        val httpUrls = if (state.httpEnabled && state.httpPort != null) {
            hosts.map { "http://$it:${state.httpPort}" }
        } else {
            emptyList()
        }
        val httpsUrls = state.httpsPort?.let { port -> hosts.map { "https://$it:$port" } }.orEmpty()
        // With token access on, each URL gets the token appended. These token URLs are the ones
        // shown, copied and encoded.
        val httpAccessUrls = httpUrls.map { appendAccessToken(it, state.accessToken, state.accessTokenEnabled) }
        val httpsAccessUrls = httpsUrls.map { appendAccessToken(it, state.accessToken, state.accessTokenEnabled) }
        // Prefers the first HTTP URL and falls back to the first HTTPS one. This is the URL the QR
        // encodes, and it is null when neither list has entries.
        val primaryUrl = httpAccessUrls.firstOrNull() ?: httpsAccessUrls.firstOrNull()
        if (state.status == RuntimeStatus.RUNNING) {
            val builder = StringBuilder()
            // Sections are added in a fixed order: the local-only notice, HTTP, HTTPS, the click
            // hint, mDNS, then the security warning. Any section without data is skipped.
            if (localOnly) builder.append(getString(R.string.address_local_only))
            if (httpUrls.isNotEmpty()) {
                builder.append(getString(if (localOnly) R.string.address_http_local else R.string.address_http_scan))
                builder.append(httpAccessUrls.joinToString("\n"))
                builder.append("\n\n")
            }
            if (httpsUrls.isNotEmpty()) {
                builder.append(getString(R.string.address_https))
                builder.append(httpsAccessUrls.joinToString("\n"))
            }
            builder.append(getString(R.string.address_click_hint))
            state.mdnsName?.let { name ->
                state.httpPort?.let { port ->
                    builder.append(getString(R.string.address_mac_chrome))
                    builder.append(appendAccessToken("http://$name:$port", state.accessToken, state.accessTokenEnabled))
                }
                builder.append(getString(R.string.address_discovery, name))
            }
            state.securityWarning?.let { builder.append(getString(R.string.address_security_suffix, it)) }
            // Every http or https URL in the composed text becomes a tappable link.
            setClickableUrls(addressView, builder.toString())
        } else {
            // When not running, the QR section is hidden and the runtime message, if any, replaces
            // the address text.
            hideQr()
            addressView.text = state.message ?: getString(R.string.address_placeholder)
        }

        // A running server with no URL at all, such as one with HTTP disabled and no HTTPS port,
        // hides the QR section.
        if (state.status == RuntimeStatus.RUNNING && primaryUrl != null) {
            showQr(primaryUrl, state.accessTokenEnabled)
        } else {
            hideQr()
        }
        // Passes the same state, so the device card and the addresses above use one consistent
        // snapshot.
        refreshDeviceCard(state)
    }

    /**
     * Assigns deviceNameView, deviceMetaView and deviceNetworkView; refreshDeviceCard fills them.
     */
    private fun buildDeviceCard(): View {
        return NativeUi.card(this).apply {
            addView(
                TextView(context).apply {
                    text = getString(R.string.device_title)
                    textSize = 12f
                    setTextColor(NativeUi.Accent)
                    setTypeface(typeface, Typeface.BOLD)
                    letterSpacing = 0.08f
                },
                NativeUi.wrap(context)
            )
            deviceNameView = TextView(context).apply {
                textSize = 22f
                setTextColor(NativeUi.TextPrimary)
                setTypeface(typeface, Typeface.BOLD)
                setPadding(0, dp(4), 0, 0)
                setTextIsSelectable(true)
            }
            addView(deviceNameView, NativeUi.wrap(context))
            deviceMetaView = TextView(context).apply {
                textSize = 14f
                setTextColor(NativeUi.TextSecondary)
                setPadding(0, dp(4), 0, 0)
                setTextIsSelectable(true)
            }
            addView(deviceMetaView, NativeUi.wrap(context))
            deviceNetworkView = TextView(context).apply {
                textSize = 14f
                setTextColor(NativeUi.TextPrimary)
                setPadding(0, dp(10), 0, 0)
                setTextIsSelectable(true)
            }
            addView(deviceNetworkView, NativeUi.wrap(context))
        }
    }

    /**
     * The default argument lets onCreate and onResume refresh from the current runtime value
     * without passing a state.
     */
    private fun refreshDeviceCard(state: RuntimeState = ServerRuntime.state.value) {
        // The device views are lateinit, so this returns if it is called before buildContent has
        // assigned them.
        if (!::deviceNameView.isInitialized) return
        val profile = DeviceInfo.profile(this)
        deviceNameView.text = profile.name
        deviceMetaView.text = "${profile.modelLine}\nAndroid ${profile.androidVersion}"
        // Uses the runtime's addresses while running with at least one address, and otherwise asks
        // NetworkUtils for the current LAN addresses.
        val runtimeAddresses = if (state.status == RuntimeStatus.RUNNING && state.addresses.isNotEmpty()) {
            state.addresses
        } else {
            NetworkUtils.displayLanIpv4Addresses(this)
        }
        deviceNetworkView.text = when {
            // Running with no address gets its own message, which matches the loopback-only case
            // in refreshRuntime.
            runtimeAddresses.isEmpty() && state.status == RuntimeStatus.RUNNING -> getString(R.string.lan_ip_offline_running)
            runtimeAddresses.isEmpty() -> getString(R.string.lan_ip_offline)
            else -> getString(R.string.lan_ip_list, runtimeAddresses.joinToString("  ·  "))
        }
    }

    /**
     * Visibility is updated on every call, but the bitmap is regenerated only when the URL changes
     * or the image was cleared.
     */
    private fun showQr(url: String, accessTokenEnabled: Boolean) {
        qrHint.text = if (url.startsWith("http://")) getString(R.string.qr_hint_http) else getString(R.string.qr_hint_https)
        qrHint.visibility = View.VISIBLE
        qrView.visibility = View.VISIBLE
        openBrowserButton.visibility = View.VISIBLE
        copyUrlButton.visibility = View.VISIBLE
        refreshAccessUrlButton.visibility = if (accessTokenEnabled) View.VISIBLE else View.GONE
        // Skips encoding when the same URL is already drawn, so repeated state emissions do not
        // rebuild the bitmap.
        if (renderedQrContent == url && qrView.drawable != null) return
        renderedQrContent = url
        // If encoding fails, the whole section is hidden, which also clears renderedQrContent so
        // the open and copy actions do nothing.
        runCatching {
            qrView.setImageBitmap(QrEncoder.encode(url, dp(240)))
        }.onFailure {
            hideQr()
        }
    }

    /**
     * Clearing renderedQrContent disables the QR tap, open and copy actions as well as hiding
     * them.
     */
    private fun hideQr() {
        renderedQrContent = null
        qrView.setImageDrawable(null)
        qrView.visibility = View.GONE
        qrHint.visibility = View.GONE
        if (::openBrowserButton.isInitialized) openBrowserButton.visibility = View.GONE
        if (::copyUrlButton.isInitialized) copyUrlButton.visibility = View.GONE
        if (::refreshAccessUrlButton.isInitialized) refreshAccessUrlButton.visibility = View.GONE
    }

    /**
     * Copies the URL exactly as the QR encodes it, token included when enabled, and does nothing
     * while no QR is shown.
     */
    private fun copyAccessUrl() {
        val url = renderedQrContent ?: return
        val clipboard = getSystemService(ClipboardManager::class.java) ?: return
        clipboard.setPrimaryClip(
            ClipData.newPlainText("PocketServer URL", url)
        )
        toast(getString(R.string.toast_url_copied))
    }

    /**
     * Only sends the refresh intent while running and changes no views itself. The shown URLs
     * change only when refreshRuntime receives a state with a new token.
     */
    private fun refreshAccessUrl() {
        if (ServerRuntime.state.value.status != RuntimeStatus.RUNNING) return
        startService(Intent(this, PocketServerService::class.java).setAction(PocketServerService.ACTION_REFRESH_ACCESS_TOKEN))
    }

    // Adds the access token as a query parameter when token access is on
    private fun appendAccessToken(url: String, token: String?, enabled: Boolean): String {
        if (enabled && !token.isNullOrBlank()) {
            return Uri.parse(url).buildUpon().appendQueryParameter("token", token).build().toString()
        }
        return url
    }

    private fun setClickableUrls(view: TextView, text: String) {
        val spannable = SpannableString(text)
        Regex("https?://[^\\s]+").findAll(text).forEach { match ->
            val url = match.value
            spannable.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) = openInBrowser(url)
                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.isUnderlineText = true
                        ds.color = NativeUi.Accent
                    }
                },
                match.range.first,
                match.range.last + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // The movement method is set again, so the spans are clickable even on a view that lacks
        // one. The transparent highlight hides the tap highlight box.
        view.text = spannable
        view.movementMethod = LinkMovementMethod.getInstance()
        view.highlightColor = Color.TRANSPARENT
    }

    /**
     * Any failure from startActivity, such as no app handling the URL, is turned into a toast
     * instead of a crash.
     */
    private fun openInBrowser(url: String) {
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }.onFailure {
            toast(getString(R.string.toast_cannot_open_browser))
        }
    }

    /**
     * Converts dp to pixels, truncating the result; 240 dp at density 2.75 gives 660 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    companion object {
        // Matched in onRequestPermissionsResult to recognise this screen's notification request.
        private const val REQUEST_NOTIFICATIONS = 101
        // Used as the only host when the server runs with no LAN address.
        private const val LOOPBACK_HOST = "127.0.0.1"
    }
}
