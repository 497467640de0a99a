/*
 * Drives MainActivity under Robolectric against the real ConfigStore and ServerRuntime. The first
 * test expects the start button to refuse with a toast, first while no shared folder is set and
 * then while no PIN is set. It leaves the runtime stopped and starts no service. The second test
 * stores a plain HTTP setup with access tokens, clicks start and runs the PocketServerService
 * command the click asked for. It then follows the access URL through the QR image, the copy
 * button and a token refresh. Finally it stops the server from the screen.
 */
package com.cyrarex.pocketserver.ui

import android.content.ClipboardManager
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.cyrarex.pocketserver.MainActivity
import com.cyrarex.pocketserver.R
import com.cyrarex.pocketserver.data.ConfigStore
import com.cyrarex.pocketserver.runtime.RuntimeStatus
import com.cyrarex.pocketserver.runtime.ServerRuntime
import com.cyrarex.pocketserver.service.PocketServerService
import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.cyrarex.pocketserver.stubs.DeviceGrants

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each use builds a new ConfigStore on the shared application context.
     */
    private val store get() = ConfigStore(app)
    /**
     * Also a getter, so every read makes sure the Shared folder exists under the external storage
     * directory that resetAppState registers.
     */
    private val folder get() = File(Environment.getExternalStorageDirectory(), "Shared").apply { mkdirs() }

    @Before
    fun reset() = resetAppState()

    @Test
    fun startIsRefusedWithoutFolderThenWithoutPin() {
        DeviceGrants.grant(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val start = activity.view<Button>(text(R.string.action_start_server))
        start.performClick()
        waitForToast(text(R.string.toast_select_folder))
        // Only the folder is stored before the second click, so the refusal moves on to the
        // missing PIN.
        runBlocking { store.setRootPath(folder.path) }
        start.performClick()
        waitForToast(text(R.string.toast_set_pin))
        assertEquals(RuntimeStatus.STOPPED, ServerRuntime.state.value.status)
        // nextStartedService is null when no service start was recorded, so neither refusal sent
        // an intent.
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun startRunsServerThenQrCopyAndRefreshFollowTheToken() {
        // A device's user grants storage and notifications; Robolectric's shadows grant them here.
        DeviceGrants.grant(app)
        val httpPort = ServerSocket(0).use { it.localPort }
        runBlocking {
            store.setRootPath(folder.path)
            store.setPin("123456")
            store.setHttpsEnabled(false)
            store.setHttpEnabled(true)
            store.setHttpPort(httpPort)
            // With access tokens on, the URL carries a token= query, which the refresh below must
            // change.
            store.setAccessTokenEnabled(true)
            store.setDiscoveryEnabled(false)
            store.setBackgroundRunningEnabled(false)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.view<Button>(text(R.string.action_start_server)).performClick()
        // The click does not start the server itself; the test waits until Robolectric has
        // recorded the service start it requested.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        // Robolectric records started services; the test runs the one the button asked for.
        val startIntent = shadowOf(app).nextStartedService
        assertEquals(PocketServerService.ACTION_START, startIntent.action)
        // create and startCommand run the service's lifecycle on the test thread with the recorded
        // intent as start id 1.
        val service = Robolectric.buildService(PocketServerService::class.java, startIntent).create().startCommand(0, 1)
        try {
            // Waits up to a minute for either outcome, so a failed start ends the wait early and
            // the next assertion prints the runtime's message.
            waitFor(60_000) { ServerRuntime.state.value.status.let { it == RuntimeStatus.RUNNING || it == RuntimeStatus.ERROR } }
            assertEquals(ServerRuntime.state.value.message, RuntimeStatus.RUNNING, ServerRuntime.state.value.status)
            // The QR code counts as shown once an ImageView with the QR description is visible and
            // has a drawable.
            waitFor { activity.views().filterIsInstance<ImageView>().any { it.visibility == View.VISIBLE && it.drawable != null && it.contentDescription == text(R.string.qr_content_description) } }
            val address = activity.views().filterIsInstance<TextView>().first { it.text.contains("http://") }.text.toString()
            // The shown address must put the token query right after the port, with no path
            // between them.
            assertTrue(address, address.contains(":$httpPort?token="))

            activity.view<Button>(text(R.string.action_copy_url)).performClick()
            waitForToast(text(R.string.toast_url_copied))
            val clipboard = app.getSystemService(ClipboardManager::class.java)!!
            val firstUrl = clipboard.primaryClip!!.getItemAt(0).text.toString()
            // The copied URL must appear inside the displayed address text, so both carry the same
            // token.
            assertTrue(firstUrl, firstUrl.startsWith("http://") && firstUrl.contains("token=") && address.contains(firstUrl))

            activity.view<Button>(text(R.string.action_refresh_access_url)).performClick()
            // The refresh button also goes through an intent, which is handed by hand to the same
            // service instance as start id 2.
            val refresh = shadowOf(app).nextStartedService
            assertEquals(PocketServerService.ACTION_REFRESH_ACCESS_TOKEN, refresh.action)
            service.withIntent(refresh).startCommand(0, 2)
            // The screen has taken the new token once no text view still shows the old URL.
            waitFor { !activity.views().filterIsInstance<TextView>().any { it.text.contains(firstUrl) } }
            activity.view<Button>(text(R.string.action_copy_url)).performClick()
            val secondUrl = clipboard.primaryClip!!.getItemAt(0).text.toString()
            assertNotEquals(firstUrl, secondUrl)
            // Only the token part may change; everything before token= stays the same.
            assertEquals(firstUrl.substringBefore("token="), secondUrl.substringBefore("token="))

            activity.view<Button>(text(R.string.action_stop_server)).performClick()
            // Right after the stop click the state reads STOPPING, before the server has wound
            // down.
            assertEquals(RuntimeStatus.STOPPING, ServerRuntime.state.value.status)
        } finally {
            // The service is destroyed in finally whether or not the assertions pass, and the
            // state is then awaited until it settles at STOPPED.
            service.destroy()
        }
        waitFor { ServerRuntime.state.value.status == RuntimeStatus.STOPPED }
        assertEquals(text(R.string.action_start_server), activity.view<Button>(text(R.string.action_start_server)).text)
    }
}
