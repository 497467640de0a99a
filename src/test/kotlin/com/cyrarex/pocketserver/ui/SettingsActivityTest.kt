/*
 * Drives SettingsActivity under Robolectric and reads what it saved back from ConfigStore. Each
 * test opens the screen and waits until the stored config has been loaded into it. It then sets
 * fields and boxes found by their label or hint, clicks a save button and waits for the toast that
 * names the outcome. The tests cover picking the shared folder through the folder dialog and
 * opening the admin page, and the detour to the storage-permission screen. They also cover port
 * rules, the IP allowlist, PIN and admin password rules, and the background-running switch.
 */
package com.cyrarex.pocketserver.ui

import android.app.AppOpsManager
import android.content.Intent
import android.os.Environment
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.cyrarex.pocketserver.R
import com.cyrarex.pocketserver.SettingsActivity
import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.data.ServerConfig
import com.cyrarex.pocketserver.data.hasAdminPassword
import com.cyrarex.pocketserver.data.hasPin
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import com.cyrarex.pocketserver.stubs.DeviceGrants

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * A getter that blocks for the first value of the config flow, so each read sees what has been
     * stored up to that moment.
     */
    private val config: ServerConfig get() = runBlocking { ConfigStore(app).config.first() }

    /**
     * The DataStore and runtime state last for the whole JVM, so each test starts from cleared
     * state.
     */
    @Before
    fun reset() = resetAppState()

    /**
     * setup() runs create, start and resume, but the fields are filled later, so the activity is
     * handed back only after the wait.
     */
    private fun open(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { activity ->
        // The stored config has reached the screen once the port fields are filled.
        waitFor { activity.view<EditText>(text(R.string.http_port_label)).text.isNotEmpty() }
    }

    /**
     * Finds the EditText whose text or hint equals the given string and replaces its text; nothing
     * is stored until a save button is clicked.
     */
    private fun SettingsActivity.type(hint: String, value: String) = view<EditText>(hint).setText(value)

    private fun SettingsActivity.check(label: String, checked: Boolean) {
        // Sets the state directly; for the port and security boxes the value reaches the config
        // only through the section's save button, as the tests below require.
        view<CheckBox>(label).isChecked = checked
    }

    @Test
    fun foldersArePickedFromTheDialogAndSavedWithTheirWorkspaces() {
        DeviceGrants.grant(app)
        // Made inside the external storage directory that resetAppState registers, so the folder
        // dialog lists Share at its top level.
        val shared = File(Environment.getExternalStorageDirectory(), "Share").apply { mkdirs() }
        val activity = open()
        activity.view<Button>(text(R.string.action_choose_folder)).performClick()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val top = ShadowAlertDialog.getLatestAlertDialog()
        // Rows show a folder emoji before each name, so the row for Share is found by that exact
        // text.
        val row = (0 until top.listView.adapter.count).first { top.listView.adapter.getItem(it) == "📁 Share" }
        // Clicking the row opens a dialog for the Share folder itself; that dialog's positive
        // button chooses it.
        top.listView.performItemClick(null, row, 0)
        // A different latest dialog means the child dialog has opened.
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != top }
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitForToast(text(R.string.toast_folder_saved))
        // Compared in canonical form so that two spellings of the same directory count as equal.
        assertEquals(shared.canonicalPath, File(config.rootPath!!).canonicalPath)
        // After the save, the screen reports the folder as writable and lists the built-in
        // personal workspace by its default name followed by a colon.
        waitFor { activity.views().filterIsInstance<TextView>().any { it.text.contains(text(R.string.folder_writable)) } }
        waitFor { activity.views().filterIsInstance<TextView>().any { it.text.contains(text(R.string.default_personal_name) + ": ") } }

        activity.view<Button>(text(R.string.action_open_workspace_admin)).performClick()
        // Robolectric records the started activity instead of launching it; the admin button must
        // send a view intent whose URI path is /admin.
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("/admin", browser.data!!.path)
    }

    @Test
    fun folderChoiceAsksForStorageAccessFirst() {
        // MODE_ERRORED for all-files access leaves the app without storage management, so choosing
        // a folder must show a toast and open the system's all-files-access screen instead of the
        // dialog.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED,
        )
        val activity = open()
        activity.view<Button>(text(R.string.action_choose_folder)).performClick()
        waitForToast(text(R.string.toast_need_storage_permission))
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun portsFollowTheirRulesAndSave() {
        val activity = open()
        val save = activity.view<Button>(text(R.string.action_save_ports))
        // Both protocols are on, so both ports are checked and must differ.
        activity.check(text(R.string.enable_https), true)
        activity.check(text(R.string.enable_http), true)
        activity.type(text(R.string.https_port_label), "9443")
        // Port 80 is refused with the HTTP range toast, so the allowed range excludes it.
        activity.type(text(R.string.http_port_label), "80")
        save.performClick()
        waitForToast(text(R.string.toast_http_port_range))
        // Equal to the HTTPS port, so the next refusal is about the ports having to differ.
        activity.type(text(R.string.http_port_label), "9443")
        save.performClick()
        waitForToast(text(R.string.toast_ports_must_differ))
        // Discovery ticked in the same save as the port change is stored and stays ticked.
        activity.type(text(R.string.http_port_label), "9080")
        activity.check(text(R.string.enable_discovery), true)
        save.performClick()
        waitForToast(text(R.string.toast_server_settings_saved))
        // Read once, after the success toast, so the assertions below compare one stored snapshot.
        val saved = config
        assertTrue(activity.view<CheckBox>(text(R.string.enable_discovery)).isChecked)
        // Booleans become 1 or 0 so that all five stored values compare in one list: 9443 and 9080
        // as ports, with HTTPS, HTTP and discovery all on.
        assertEquals(listOf(9443, 9080, 1, 1, 1), listOf(saved.httpsPort, saved.httpPort, saved.httpsEnabled.toInt(), saved.httpEnabled.toInt(), saved.discoveryEnabled.toInt()))
        // The save button must end up enabled and showing its own label again once saving is over.
        waitFor { save.isEnabled && save.text == text(R.string.action_save_ports) }
    }

    @Test
    fun securityRejectsBadAddressesAndSavesTheAllowlist() {
        val activity = open()
        val save = activity.view<Button>(text(R.string.action_save_security))
        activity.check(text(R.string.enable_access_token), true)
        activity.check(text(R.string.enable_ip_whitelist), true)
        activity.type(text(R.string.enable_ip_whitelist), "300.1.1.1")
        save.performClick()
        // The error toast quotes the rejected entry through the string's format argument.
        waitForToast(text(R.string.error_invalid_ips, "300.1.1.1"))
        // A rejected list stores nothing, not even the ticked whitelist box.
        assertFalse(config.ipWhitelistEnabled)
        activity.type(text(R.string.enable_ip_whitelist), "192.168.1.20")
        save.performClick()
        waitForToast(text(R.string.toast_whitelist_on))
        assertEquals(listOf(true, true), listOf(config.accessTokenEnabled, config.ipWhitelistEnabled))
        assertEquals(listOf("192.168.1.20"), config.ipWhitelist)
    }

    @Test
    fun pinAndAdminPasswordFollowTheirRulesAndSave() {
        val activity = open()
        // Clicking with the PIN field still empty gives the format toast.
        activity.view<Button>(text(R.string.action_set_pin)).performClick()
        waitForToast(text(R.string.toast_pin_format))
        activity.type(text(R.string.pin_hint), "246810")
        activity.view<Button>(text(R.string.action_set_pin)).performClick()
        waitForToast(text(R.string.toast_pin_saved))
        assertTrue(config.hasPin)
        // After a saved PIN, the button's label changes to the change-PIN text.
        waitFor { activity.views().filterIsInstance<Button>().any { it.text == text(R.string.action_change_pin) } }

        // Three characters are refused; admin-secret below is accepted.
        activity.type(text(R.string.admin_password_hint), "abc")
        activity.view<Button>(text(R.string.action_set_admin)).performClick()
        waitForToast(text(R.string.toast_admin_format))
        activity.type(text(R.string.admin_password_hint), "admin-secret")
        activity.view<Button>(text(R.string.action_set_admin)).performClick()
        waitForToast(text(R.string.toast_admin_saved))
        assertTrue(config.hasAdminPassword)
        waitFor { activity.views().filterIsInstance<Button>().any { it.text == text(R.string.action_change_admin) } }
    }

    @Test
    fun backgroundRunningTogglesAndSaves() {
        val activity = open()
        val box = activity.view<CheckBox>(text(R.string.enable_background))
        val before = config.backgroundRunningEnabled
        // Unlike the other boxes, a click on this one saves at once, so the expected toast depends
        // on the value read before it.
        box.performClick()
        waitForToast(text(if (before) R.string.toast_background_off else R.string.toast_background_on))
        assertEquals(!before, config.backgroundRunningEnabled)
    }

    private fun Boolean.toInt() = if (this) 1 else 0
}
