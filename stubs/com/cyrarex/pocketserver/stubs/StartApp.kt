// The host's part of the start command: Robolectric stands in for the phone. It launches the app
// from its manifest, uses the app's own screens as a user would (Settings: folder, PIN, admin
// password, port; then Start), runs the services the app starts, and keeps the main looper turning
// until the process is stopped. It creates no server, config or workspace itself.
// Run: mvn -q test -Dtest=StartApp -Dpocketserver.folder=DIR -Dpocketserver.pin=PIN
//      [-Dpocketserver.admin=PASSWORD] [-Dpocketserver.port=8080]
package com.cyrarex.pocketserver.stubs

import android.app.AlertDialog
import android.app.Application
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.cyrarex.pocketserver.MainActivity
import com.cyrarex.pocketserver.R
import com.cyrarex.pocketserver.SettingsActivity
import com.cyrarex.pocketserver.runtime.RuntimeStatus
import com.cyrarex.pocketserver.runtime.ServerRuntime
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()

    @Test
    fun run() {
        val folder = File(System.getProperty("pocketserver.folder") ?: error("-Dpocketserver.folder=DIR is needed")).canonicalFile
        val pin = System.getProperty("pocketserver.pin") ?: error("-Dpocketserver.pin=PIN is needed")
        val admin = System.getProperty("pocketserver.admin")
        val port = System.getProperty("pocketserver.port")
        DeviceGrants.grant(app)
        // The phone's shared storage is the given folder, where the folder picker opens.
        ShadowEnvironment.setExternalStorageDirectory(folder.toPath())

        val home = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        click(home.get().window.decorView, app.getString(R.string.action_open_settings))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home.get()).nextStartedActivity).setup()
        val screen = settings.get().window.decorView

        click(screen, app.getString(R.string.action_choose_folder))
        val picker = waitFor<AlertDialog> { ShadowAlertDialog.getLatestAlertDialog() }
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { text(screen, folder.path) }
        type(screen, app.getString(R.string.pin_hint), pin)
        click(screen, app.getString(R.string.action_set_pin))
        waitFor { text(screen, app.getString(R.string.action_change_pin)) }
        if (admin != null) {
            type(screen, app.getString(R.string.admin_password_hint), admin)
            click(screen, app.getString(R.string.action_set_admin))
            waitFor { text(screen, app.getString(R.string.action_change_admin)) }
        }
        if (port != null) {
            type(screen, app.getString(R.string.http_port_label), port)
            click(screen, app.getString(R.string.action_save_ports))
            val saved = app.getString(R.string.toast_server_settings_saved)
            waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == saved } }
        }
        click(screen, app.getString(R.string.action_back))
        settings.pause().stop().destroy()
        home.resume()

        click(home.get().window.decorView, app.getString(R.string.action_start_server))
        val state = waitFor(60_000) { ServerRuntime.state.value.takeIf { it.status == RuntimeStatus.RUNNING || it.status == RuntimeStatus.ERROR } }
        turn()
        val address = views(home.get().window.decorView).filterIsInstance<TextView>().firstOrNull { "http" in it.text.toString() }
        println(if (state.status == RuntimeStatus.RUNNING) address?.text else "ERROR: ${state.message}")
        System.out.flush()
        while (true) turn()
    }

    /** One turn of the phone: the main looper's due work and the services the app started or stopped. */
    private fun turn() {
        shadowOf(Looper.getMainLooper()).idle()
        val shadowApp = shadowOf(app)
        while (true) {
            val intent: Intent = shadowApp.nextStartedService ?: break
            val type = Class.forName(intent.component!!.className)
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(type) { Robolectric.buildService(type as Class<Service>, intent).create() }
            // Every start is delivered with flags 0 and start id 1, whereas Android gives each new
            // start of a running service a higher start id.
            controller.get().onStartCommand(intent, 0, 1)
        }
        while (true) {
            val intent: Intent = shadowApp.nextStoppedService ?: break
            services.remove(Class.forName(intent.component!!.className))?.destroy()
        }
        // A service that stopped itself is destroyed only at the next turn, not right away as on a
        // phone.
        services.entries.removeIf { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        // The main looper runs only during these turns, not steadily as on a phone, so work posted
        // between turns waits for the next one.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }

    private fun <T : Any> waitFor(millis: Long = 20_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            turn()
            value()?.let { return it }
        }
        error("the app did not get there in time; its last message: ${ShadowToast.getTextOfLatestToast()}")
    }

    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun text(root: View, text: String): View? = views(root).firstOrNull {
        (it is TextView && it.text.toString() == text) || it.contentDescription?.toString() == text
    }

    private fun click(root: View, text: String) {
        turn()
        (text(root, text) ?: error("no \"$text\" on the screen")).performClick()
        turn()
    }

    private fun type(root: View, hint: String, value: String) {
        views(root).filterIsInstance<EditText>().first { it.hint?.toString() == hint }.setText(value)
    }
}
