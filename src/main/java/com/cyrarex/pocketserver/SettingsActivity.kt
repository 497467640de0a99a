/*
 * Shows the stored server configuration as a scrolling settings screen and writes the user's
 * changes back to ConfigStore. onCreate builds every section, then collects the config flow so
 * each emitted config refills the controls through refreshConfig, which also keeps shownConfig for
 * later folder checks and URL building. Save buttons go through save, which marks the button busy
 * in savingButtons and runs the writes in screenScope; withSaving then restores the button whether
 * the writes succeed or fail. After most writes, reloadRunningServer asks the service to reload,
 * and only while the runtime reports RUNNING. Choosing a folder first secures storage access, then
 * browses directories in a dialog whose listing is read on IO.
 */
package com.cyrarex.pocketserver

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.data.ServerConfig
import com.cyrarex.pocketserver.data.decodeWorkspaces
import com.cyrarex.pocketserver.data.hasAdminPassword
import com.cyrarex.pocketserver.data.hasPin
import com.cyrarex.pocketserver.runtime.RuntimeStatus
import com.cyrarex.pocketserver.runtime.ServerRuntime
import com.cyrarex.pocketserver.security.PasswordHasher
import com.cyrarex.pocketserver.security.PinHasher
import com.cyrarex.pocketserver.service.PocketServerService
import com.cyrarex.pocketserver.storage.DirectFileStorage
import com.cyrarex.pocketserver.ui.NativeUi
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : Activity() {

    /**
     * SupervisorJob keeps one failing child, such as a save, from cancelling its siblings like the
     * config collector; Main.immediate runs launched code at once when the caller is already on
     * the main thread.
     */
    private val screenScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Lazy, so the store is created on first use in onCreate, once the activity can serve as its
     * Context.
     */
    private val configStore by lazy { ConfigStore(this) }
    /**
     * Buttons with a save in flight; save uses it to ignore repeat taps and refreshActionButtons
     * uses it to leave a busy button's label alone.
     */
    private val savingButtons = mutableSetOf<Button>()
    /**
     * Last config received from the store; it stays null until the first emission, so onResume
     * skips its check and openWorkspaceAdmin falls back to ServerConfig defaults.
     */
    private var shownConfig: ServerConfig? = null
    /**
     * The lateinit views are assigned in buildContent and must exist before refreshConfig first
     * runs.
     */
    private lateinit var folderView: TextView
    private lateinit var folderStateView: TextView
    private lateinit var httpsBox: CheckBox
    private lateinit var httpsPortInput: EditText
    private lateinit var httpBox: CheckBox
    private lateinit var httpPortInput: EditText
    private lateinit var discoveryEnabledBox: CheckBox
    private lateinit var accessTokenBox: CheckBox
    private lateinit var ipWhitelistBox: CheckBox
    private lateinit var ipWhitelistInput: EditText
    private lateinit var pinStatusView: TextView
    private lateinit var pinInput: EditText
    private lateinit var pinButton: Button
    private lateinit var adminInput: EditText
    private lateinit var adminButton: Button
    private lateinit var backgroundBox: CheckBox
    private lateinit var workspaceStatusView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NativeUi.applyWindow(this)
        setContentView(buildContent())
        // The collector starts only after setContentView, so every lateinit view is assigned
        // before refreshConfig touches it.
        screenScope.launch {
            // Every stored config redraws the sections.
            configStore.config.collectLatest { refreshConfig(it) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Storage access may have changed in the system settings meanwhile.
        shownConfig?.let { refreshFolderStatus(it) }
    }

    override fun onDestroy() {
        // Cancelling before super stops the collector, pending saves and folder scans, so none of
        // them update the views of a destroyed activity.
        screenScope.cancel()
        super.onDestroy()
    }

    /**
     * Each section is a card from section(); the fields are assigned inside apply blocks, where
     * context is the card's own context.
     */
    private fun buildContent(): View {
        val scroll = ScrollView(this).apply {
            setBackgroundColor(NativeUi.Background)
            isVerticalScrollBarEnabled = false
            setPadding(dp(20), 0, dp(20), 0)
        }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(root)
        NativeUi.applySafeArea(scroll, scroll, topDp = 24, bottomDp = 32)

        root.addView(
            NativeUi.iconButton(this, R.drawable.ic_arrow_back, getString(R.string.action_back)).apply {
                // Nothing is stored until a save button runs, so edited fields are dropped when
                // the user leaves here.
                setOnClickListener { finish() }
            },
            LinearLayout.LayoutParams(dp(48), dp(48)).apply { bottomMargin = dp(16) }
        )
        root.addView(NativeUi.title(this, getString(R.string.settings_title), 27f), NativeUi.wrap(this))
        root.addView(
            NativeUi.text(this, getString(R.string.settings_subtitle), 14f, NativeUi.TextSecondary),
            NativeUi.wrap(this, top = 4, bottom = 20)
        )

        // Shared folder
        root.addView(section(R.string.section_folder_title, R.string.section_folder_copy).apply {
            // Starts with the not-selected text; refreshFolderStatus replaces it for every config.
            folderView = NativeUi.text(context, getString(R.string.folder_not_selected), 14f, NativeUi.TextPrimary)
            addView(folderView, NativeUi.wrap(context, top = 12))
            folderStateView = NativeUi.text(context, "", 13f, NativeUi.TextSecondary)
            addView(folderStateView, NativeUi.wrap(context, top = 4))
            addView(NativeUi.button(context, getString(R.string.action_choose_folder), primary = false).apply {
                setOnClickListener { chooseFolder() }
            }, NativeUi.wrap(context, top = 12))
        }, NativeUi.wrap(this, bottom = 14))

        // Ports and protocols
        root.addView(section(R.string.section_ports_title, R.string.section_ports_copy).apply {
            httpsBox = checkBox(R.string.enable_https)
            addView(httpsBox, NativeUi.wrap(context, top = 8))
            httpsPortInput = input(R.string.https_port_label, InputType.TYPE_CLASS_NUMBER)
            addView(httpsPortInput, NativeUi.wrap(context))
            httpBox = checkBox(R.string.enable_http)
            addView(httpBox, NativeUi.wrap(context, top = 8))
            httpPortInput = input(R.string.http_port_label, InputType.TYPE_CLASS_NUMBER)
            addView(httpPortInput, NativeUi.wrap(context))
            discoveryEnabledBox = checkBox(R.string.enable_discovery)
            addView(discoveryEnabledBox, NativeUi.wrap(context, top = 8))
            addView(NativeUi.text(context, getString(R.string.discovery_copy), 13f, NativeUi.TextSecondary), NativeUi.wrap(context))
            // The button is passed along so save can disable it and show the saving label.
            val button = NativeUi.button(context, getString(R.string.action_save_ports))
            button.setOnClickListener { savePorts(button) }
            addView(button, NativeUi.wrap(context, top = 12))
        }, NativeUi.wrap(this, bottom = 14))

        // Security
        root.addView(section(R.string.section_security_title, R.string.section_security_copy).apply {
            accessTokenBox = checkBox(R.string.enable_access_token)
            addView(accessTokenBox, NativeUi.wrap(context, top = 8))
            addView(NativeUi.text(context, getString(R.string.access_token_copy), 13f, NativeUi.TextSecondary), NativeUi.wrap(context))
            ipWhitelistBox = checkBox(R.string.enable_ip_whitelist)
            addView(ipWhitelistBox, NativeUi.wrap(context, top = 8))
            // Entries go one per line, matching the newline join in refreshConfig; the hint reuses
            // the checkbox's label.
            ipWhitelistInput = input(R.string.enable_ip_whitelist, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
            addView(ipWhitelistInput, NativeUi.wrap(context))
            val button = NativeUi.button(context, getString(R.string.action_save_security))
            // The values are read at the tap, so the stored values are what the user saw, even
            // though the writes run later in the coroutine.
            button.setOnClickListener {
                val enabled = ipWhitelistBox.isChecked
                val accessTokenEnabled = accessTokenBox.isChecked
                val list = ipWhitelistInput.text.toString()
                save(button, getString(R.string.toast_security_save_failed)) {
                    // The allowlist checks its entries first, so a rejected list stores nothing.
                    configStore.setIpWhitelist(enabled, list)
                    // If setIpWhitelist throws, this line and the rest of the block are skipped,
                    // and save shows the exception message or the security failure text.
                    configStore.setAccessTokenEnabled(accessTokenEnabled)
                    toast(getString(if (enabled) R.string.toast_whitelist_on else R.string.toast_whitelist_off))
                    reloadRunningServer()
                }
            }
            addView(button, NativeUi.wrap(context, top = 12))
        }, NativeUi.wrap(this, bottom = 14))

        // PIN
        root.addView(section(R.string.section_pin_title, R.string.section_pin_copy).apply {
            pinStatusView = NativeUi.text(context, getString(R.string.pin_disabled), 14f, NativeUi.TextPrimary)
            addView(pinStatusView, NativeUi.wrap(context, top = 8))
            pinInput = input(R.string.pin_hint, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
            addView(pinInput, NativeUi.wrap(context, top = 8))
            pinButton = NativeUi.button(context, getString(R.string.action_set_pin))
            pinButton.setOnClickListener {
                val pin = pinInput.text.toString()
                // The format is checked before save, so an invalid PIN neither disables the button
                // nor reaches the store.
                if (!PinHasher.isValidPin(pin)) {
                    toast(getString(R.string.toast_pin_format))
                    return@setOnClickListener
                }
                save(pinButton) {
                    configStore.setPin(pin)
                    // Cleared only after setPin returns, so a failed save leaves the typed PIN in
                    // place for a retry.
                    pinInput.text = null
                    toast(getString(R.string.toast_pin_saved))
                    reloadRunningServer()
                }
            }
            addView(pinButton, NativeUi.wrap(context, top = 12))
        }, NativeUi.wrap(this, bottom = 14))

        // Admin password
        root.addView(section(R.string.section_admin_title, R.string.section_admin_copy).apply {
            adminInput = input(R.string.admin_password_hint, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            addView(adminInput, NativeUi.wrap(context, top = 8))
            adminButton = NativeUi.button(context, getString(R.string.action_set_admin))
            adminButton.setOnClickListener {
                val password = adminInput.text.toString()
                // The same pre-check as the PIN: an invalid password shows a toast and never
                // starts a save.
                if (!PasswordHasher.isValidPassword(password)) {
                    toast(getString(R.string.toast_admin_format))
                    return@setOnClickListener
                }
                save(adminButton) {
                    configStore.setAdminPassword(password)
                    // Cleared only after a successful store, as with the PIN field.
                    adminInput.text = null
                    toast(getString(R.string.toast_admin_saved))
                    reloadRunningServer()
                }
            }
            addView(adminButton, NativeUi.wrap(context, top = 12))
        }, NativeUi.wrap(this, bottom = 14))

        // Background running
        root.addView(section(R.string.section_background_title, R.string.section_background_copy).apply {
            backgroundBox = checkBox(R.string.enable_background).apply {
                // A click listener, not a checked-change listener, so the isChecked writes in
                // refreshConfig never trigger a store. This write skips save, so there is no busy
                // state and no server reload.
                setOnClickListener {
                    // CheckBox toggles before it calls the click listener, so this is already the
                    // new state.
                    val enabled = isChecked
                    screenScope.launch {
                        configStore.setBackgroundRunningEnabled(enabled)
                        toast(getString(if (enabled) R.string.toast_background_on else R.string.toast_background_off))
                    }
                }
            }
            addView(backgroundBox, NativeUi.wrap(context, top = 8))
            addView(NativeUi.text(context, getString(R.string.background_copy), 13f, NativeUi.TextSecondary), NativeUi.wrap(context))
        }, NativeUi.wrap(this, bottom = 14))

        // Workspaces
        root.addView(section(R.string.section_workspace_title, R.string.section_workspace_copy).apply {
            // Shown until the first config arrives and refreshWorkspaceStatus replaces it.
            workspaceStatusView = NativeUi.text(context, getString(R.string.workspace_status_loading), 14f, NativeUi.TextPrimary)
            addView(workspaceStatusView, NativeUi.wrap(context, top = 8))
            addView(NativeUi.button(context, getString(R.string.action_open_workspace_admin), primary = false).apply {
                setOnClickListener { openWorkspaceAdmin() }
            }, NativeUi.wrap(context, top = 12))
        }, NativeUi.wrap(this))
        return scroll
    }

    /**
     * Builds a card with a bold title and a secondary description; callers add their controls
     * below these two lines.
     */
    private fun section(titleId: Int, copyId: Int): LinearLayout = NativeUi.card(this).apply {
        addView(NativeUi.text(context, getString(titleId), 18f, NativeUi.TextPrimary, true), NativeUi.wrap(context))
        addView(NativeUi.text(context, getString(copyId), 13f, NativeUi.TextSecondary), NativeUi.wrap(context, top = 4))
    }

    private fun checkBox(textId: Int): CheckBox = CheckBox(this).apply {
        text = getString(textId)
        setTextColor(NativeUi.TextPrimary)
    }

    private fun input(hintId: Int, type: Int): EditText = EditText(this).apply {
        hint = getString(hintId)
        inputType = type
        setTextColor(NativeUi.TextPrimary)
    }

    /**
     * Overwrites every input with the stored values, so unsaved edits in any section are lost
     * whenever a config is emitted, including one caused by a save in another section. The PIN and
     * password fields are not touched.
     */
    private fun refreshConfig(config: ServerConfig) {
        shownConfig = config
        refreshFolderStatus(config)
        httpsBox.isChecked = config.httpsEnabled
        httpsPortInput.setText(config.httpsPort.toString())
        httpBox.isChecked = config.httpEnabled
        httpPortInput.setText(config.httpPort.toString())
        discoveryEnabledBox.isChecked = config.discoveryEnabled
        accessTokenBox.isChecked = config.accessTokenEnabled
        ipWhitelistBox.isChecked = config.ipWhitelistEnabled
        // Joined with newlines to match the multi-line input parsed on save.
        ipWhitelistInput.setText(config.ipWhitelist.joinToString("\n"))
        // The PIN-disabled notice is hidden once a PIN exists.
        pinStatusView.visibility = if (config.hasPin) View.GONE else View.VISIBLE
        backgroundBox.isChecked = config.backgroundRunningEnabled
        refreshActionButtons(config)
        refreshWorkspaceStatus(config)
    }

    /**
     * Labels read "change" once a PIN or admin password exists and "set" before that.
     */
    private fun refreshActionButtons(config: ServerConfig) {
        // A button still saving keeps its saving text until withSaving resets it.
        if (pinButton !in savingButtons) {
            pinButton.text = getString(if (config.hasPin) R.string.action_change_pin else R.string.action_set_pin)
        }
        if (adminButton !in savingButtons) {
            adminButton.text = getString(if (config.hasAdminPassword) R.string.action_change_admin else R.string.action_set_admin)
        }
    }

    /**
     * Example: with no rootPath and access granted, the state reads folder_authorized; without
     * access it is blank. With a root, writable is tested before readable, so a writable folder
     * never shows read-only.
     */
    private fun refreshFolderStatus(config: ServerConfig) {
        val root = config.rootPath
        // Queried on every call because the user can grant or revoke access outside the app, which
        // onResume relies on.
        val access = DirectFileStorage.hasStorageAccess(this)
        folderView.text = root ?: getString(R.string.folder_not_selected)
        folderStateView.text = when {
            root == null -> if (access) getString(R.string.folder_authorized) else ""
            DirectFileStorage.isWritable(this, root) -> getString(R.string.folder_writable)
            DirectFileStorage.isReadable(this, root) -> getString(R.string.folder_readonly)
            else -> getString(R.string.folder_unavailable)
        }
    }

    private fun refreshWorkspaceStatus(config: ServerConfig) {
        // Decoded again from the stored JSON each time the config changes.
        val workspaces = decodeWorkspaces(config.workspacesJson)
        if (workspaces.isEmpty()) {
            workspaceStatusView.text = getString(R.string.workspace_status_empty)
            return
        }
        val root = config.rootPath
        val lines = workspaces.joinToString("\n") { workspace ->
            val state = when {
                !workspace.enabled -> R.string.workspace_state_disabled
                root != null && !File(root, workspace.relativeDirectory).isDirectory -> R.string.workspace_state_missing
                workspace.requiresIndependentPassword && !workspace.hasPassword -> R.string.workspace_state_needs_password
                else -> R.string.workspace_state_enabled
            }
            "${workspace.name}: ${getString(state)}"
        }
        // The summary string wraps the lines, one "name: state" per workspace.
        workspaceStatusView.text = getString(R.string.workspace_status_summary, lines)
    }

    private fun openWorkspaceAdmin() {
        // The running server's own ports and token win; otherwise the stored config gives the URL.
        val state = ServerRuntime.state.value
        val config = shownConfig ?: ServerConfig()
        val running = state.status == RuntimeStatus.RUNNING
        val base = when {
            running && state.httpEnabled && state.httpPort != null -> "http://127.0.0.1:${state.httpPort}"
            running && state.httpsPort != null -> "https://127.0.0.1:${state.httpsPort}"
            config.httpEnabled -> "http://127.0.0.1:${config.httpPort}"
            else -> "https://127.0.0.1:${config.httpsPort}"
        }
        // A token is attached only from a running server with tokens enabled; the stored config
        // never supplies one.
        val token = state.accessToken?.takeIf { running && state.accessTokenEnabled }
        val url = Uri.parse("$base/admin").buildUpon().apply { token?.let { appendQueryParameter("token", it) } }.build()
        // Catches the failure thrown when no installed app handles the VIEW intent.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, url)) }
            .onFailure { toast(getString(R.string.toast_no_browser)) }
    }

    private fun savePorts(button: Button) {
        val https = httpsBox.isChecked
        val http = httpBox.isChecked
        // toIntOrNull turns blank or non-numeric text into null; for example "80a" gives null,
        // while "99999" parses and then fails the range check.
        val httpsPort = httpsPortInput.text.toString().toIntOrNull()
        val httpPort = httpPortInput.text.toString().toIntOrNull()
        // The same rules as the service's validation, checked before anything is stored.
        val error = when {
            !https && !http -> R.string.toast_need_http_or_https
            // Ports are checked only for enabled protocols, so the field of a disabled one may be
            // blank or out of range.
            https && (httpsPort == null || httpsPort !in 1024..65535) -> R.string.toast_https_port_range
            http && (httpPort == null || httpPort !in 1024..65535) -> R.string.toast_http_port_range
            // Example: both enabled with 8443 in each field fails here; with HTTP off, equal
            // numbers pass.
            https && http && httpsPort == httpPort -> R.string.toast_ports_must_differ
            else -> null
        }
        if (error != null) {
            toast(getString(error))
            return
        }
        // Ports stay nullable because a disabled protocol's field may not have parsed.
        save(button) { savePortSettings(httpsPort, https, http, httpPort) }
    }

    /**
     * The synchronous part runs on the main thread at the tap; withSaving rethrows any failure,
     * and it is turned into a toast using the exception message, then failureText, then the
     * generic start-failed text.
     */
    private fun save(button: Button, failureText: String? = null, block: suspend () -> Unit) {
        // A second tap while this button is saving is ignored.
        if (button in savingButtons) return
        // Captured before the relabel so withSaving can restore the label the button had.
        val idleText = button.text
        val savingText = getString(R.string.action_saving)
        savingButtons.add(button)
        button.isEnabled = false
        button.alpha = 0.6f
        button.text = savingText
        screenScope.launch {
            // This screen has no spinner, so it passes null.
            runCatching { withSaving(block, null, button, savingText, idleText) }
                .onFailure { toast(it.message ?: failureText ?: getString(R.string.error_start_failed)) }
        }
    }

    private fun chooseFolder() {
        // Without access, the request flow runs and onStorageAccessResult calls chooseFolder again
        // once access is granted.
        if (!DirectFileStorage.hasStorageAccess(this)) {
            requestStorageAccess()
            return
        }
        val root = shownConfig?.rootPath?.let(::File)
        // A stored root that no longer exists gets a toast, and browsing starts at the external
        // storage root instead.
        if (root != null && !root.isDirectory) toast(getString(R.string.toast_folder_choose_again))
        showDirectoryPicker(root?.takeIf { it.isDirectory } ?: Environment.getExternalStorageDirectory())
    }

    private fun requestStorageAccess() {
        toast(getString(R.string.toast_need_storage_permission))
        // Android 11 and newer open the all-files access settings screen, which answers through
        // onActivityResult; older versions ask for runtime permissions, which answer through
        // onRequestPermissionsResult. Both paths use REQUEST_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            runCatching {
                startActivityForResult(
                    Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName")),
                    REQUEST_STORAGE
                )
            }.onFailure { toast(getString(R.string.toast_cannot_open_storage_settings)) }
        } else {
            requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_STORAGE
            )
        }
    }

    @Deprecated("Activity result of the storage settings screen")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is ignored; access is queried again because the settings screen reports no
        // grant.
        if (requestCode == REQUEST_STORAGE) onStorageAccessResult()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults are not read; hasStorageAccess decides the outcome on both paths.
        if (requestCode == REQUEST_STORAGE) onStorageAccessResult()
    }

    /**
     * A denial ends with a toast and asks again only on the next folder tap.
     */
    private fun onStorageAccessResult() {
        if (DirectFileStorage.hasStorageAccess(this)) {
            chooseFolder()
        } else {
            toast(getString(R.string.toast_storage_not_granted))
        }
    }

    private fun showDirectoryPicker(dir: File) {
        // The folder is listed on IO; scanDirectory shows its dialog on the main thread.
        screenScope.launch(Dispatchers.IO) { scanDirectory(dir) }
    }

    /**
     * Readability is checked again at selection time. The root is stored before ensureWorkspaces
     * runs with the same path, and each store emits a config that refreshes the screen.
     */
    private fun saveRootDirectory(dir: File) {
        screenScope.launch {
            if (!DirectFileStorage.isReadable(this@SettingsActivity, dir.path)) {
                toast(getString(R.string.toast_cannot_read_folder))
                return@launch
            }
            configStore.setRootPath(dir.path)
            configStore.ensureWorkspaces(dir.path)
            toast(getString(R.string.toast_folder_saved))
            reloadRunningServer()
        }
    }

    private fun reloadRunningServer() {
        // A stopped server reads the new config when it next starts.
        if (ServerRuntime.state.value.status != RuntimeStatus.RUNNING) return
        // Sends ACTION_RELOAD to the service through startService.
        startService(Intent(this, PocketServerService::class.java).setAction(PocketServerService.ACTION_RELOAD))
    }

    private suspend fun savePortSettings(
        httpsPort: Int?,
        https: Boolean,
        http: Boolean,
        httpPort: Int?
    ) {
        // Stored first: each store below refreshes the screen, which resets the box to the stored value.
        configStore.setDiscoveryEnabled(discoveryEnabledBox.isChecked)
        // Null or out-of-range ports (below 1024, above 65535) are skipped, keeping the stored port.
        if (httpsPort != null && httpsPort in 1024..65535) configStore.setHttpsPort(httpsPort)
        // The enable flags are stored even when the HTTPS port was skipped.
        configStore.setHttpsEnabled(https)
        configStore.setHttpEnabled(http)
        // The HTTP port is stored only while HTTP is enabled.
        if (http && httpPort != null) {
            // No range test here: savePorts already checked this port whenever http is true.
            configStore.setHttpPort(httpPort)
        }
        // The toast shows only after every write has returned without throwing.
        toast(getString(R.string.toast_server_settings_saved))
        reloadRunningServer()
    }

    private suspend fun scanDirectory(dir: File) {
        // 到达内置存储根目录时不再提供上级目录
        val internalRoot = runCatching { Environment.getExternalStorageDirectory().canonicalFile }.getOrElse { dir }
        // Canonical paths let the root check below match through symlinks or "..".
        val current = runCatching { dir.canonicalFile }.getOrElse { dir }
        // A folder that cannot be listed gets a toast on the main thread, and no dialog opens.
        if (!current.isDirectory || !current.canRead()) {
            withContext(Dispatchers.Main) { toast(getString(R.string.toast_folder_unreadable)) }
            return
        }
        // Compared in canonical form, so at the external storage root no parent row is offered,
        // which keeps browsing at or below it when started there; parentFile is also null at the
        // filesystem root.
        val parent = current.parentFile?.takeIf { current != internalRoot }
        // A null listing (I/O error) becomes an empty list; names sort case-insensitively, ties by
        // exact name.
        val subdirs = current.listFiles()
            ?.filter { it.isDirectory && it.canRead() }
            ?.sortedWith(compareBy<File> { it.name.lowercase() }.thenBy { it.name })
            .orEmpty()
        // Row order must match the dialog items, parent first, so an index maps back to its folder.
        val entries = buildList {
            // The parent row uses the parent_folder label and points at the parent File.
            if (parent != null) add(getString(R.string.parent_folder) to parent)
            subdirs.forEach { add("📁 ${it.name}" to it) }
        }
        // Dialog work runs on the main thread.
        withContext(Dispatchers.Main) {
            // The title shows the current path; the positive button selects this folder, not a
            // listed row.
            val dialog = AlertDialog.Builder(this@SettingsActivity)
                .setTitle(getString(R.string.choose_shared_folder, current.path))
                .setItems(entries.map { it.first }.toTypedArray(), null)
                .setNegativeButton(getString(R.string.action_cancel), null)
                .setPositiveButton(getString(R.string.action_select_this_folder)) { _, _ ->
                    saveRootDirectory(current)
                }
                .create()
            // Tapping a row dismisses this dialog and reopens the picker at that folder instead of
            // selecting.
            dialog.setOnShowListener {
                // The list view is read once the dialog is shown; because setItems has no
                // listener, this handler alone decides what a tap does.
                dialog.listView?.setOnItemClickListener { _, _, index, _ ->
                    dialog.dismiss()
                    // entries is captured, so the tapped index picks the same folder as the shown
                    // row.
                    showDirectoryPicker(entries[index].second)
                }
            }
            dialog.show()
        }
    }

    private suspend fun withSaving(
        block: suspend () -> Unit,
        spinner: ProgressBar?,
        button: Button,
        savingText: String,
        idleText: CharSequence
    ) {
        // 所有保存操作都放进同一套收尾流程：
        // 无论成功还是失败，按钮状态都要立即恢复，避免外显一直卡在“保存中”。
        var failure: Throwable? = null
        // Any Throwable is caught, cancellation included, and held until the button is reset.
        try {
            block()
        } catch (throwable: Throwable) {
            failure = throwable
        } finally {
            spinner?.visibility = View.GONE
            button.alpha = 1f
            // Removed from savingButtons before refreshActionButtons runs below, so a PIN or admin
            // button gets its new label instead of being skipped as busy.
            savingButtons.remove(button)
            button.isEnabled = true
            // runCatching stops a failed config read from hiding the save's error; a null config falls
            // back to idleText.
            val currentConfig = runCatching { configStore.config.first() }.getOrNull()
            // PIN 与管理按钮按当前配置刷新，其余按钮恢复原文字
            val refreshed = currentConfig != null && when (button) {
                // Example: after the first PIN is saved, hasPin is true, so the label becomes
                // change-PIN rather than the set-PIN idleText.
                pinButton, adminButton -> {
                    refreshActionButtons(currentConfig)
                    true
                }

                else -> false
            }
            // Only restore idleText while the button still shows savingText, so text set during the
            // save survives.
            if (!refreshed && button.text == savingText) {
                // Example: the ports button still shows savingText, so it goes back to its
                // save-ports label.
                button.text = idleText
            }
        }
        // Rethrown only after the button is reset.
        failure?.let { throw it }
    }

    /**
     * Converts dp to pixels and truncates; at density 2.75, dp(20) gives 55 and dp(48) gives 132.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    companion object {
        // One request code for both the settings-screen and runtime-permission paths, so both
        // reach onStorageAccessResult.
        private const val REQUEST_STORAGE = 102
    }
}
