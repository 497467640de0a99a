/*
 * Robolectric checks of the packaged app: resource values and ids, a drawable, a bundled web page,
 * and the manifest's launcher intent. The second test builds MainActivity through its lifecycle,
 * drains the main looper, then gathers the text of every TextView in the window to find the
 * stopped status.
 */
package com.cyrarex.pocketserver

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The build's frame: aapt's package, pinned ids, assets and the manifest's launcher. */
@RunWith(RobolectricTestRunner::class)
class AppFrameTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun resourcesKeepTheCommittedIdsAndAssetsArePackaged() {
        assertEquals("PocketServer", context.getString(R.string.app_name))
        // The exact numeric id is asserted, so a change in how ids are assigned fails here even
        // when the name still resolves.
        assertEquals(2131230750, context.resources.getIdentifier("app_name", "string", context.packageName))
        assertTrue(context.getDrawable(R.drawable.ic_settings) != null)
        val page = context.assets.open("web/index.html").bufferedReader().use { it.readText() }
        assertTrue(page.contains("<html", ignoreCase = true))
    }

    @Test
    fun launcherActivityStartsFromTheManifest() {
        // The non-null assertions make a missing launcher entry or component fail the test at
        // once.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Idling the main looper runs posted tasks, so status text set after setup is present
        // before the views are read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val stopped = context.getString(R.string.status_stopped)
        // Each step maps the current level to all children of its ViewGroups. ifEmpty ends the
        // sequence at the first level with no children, and flatten then yields every view breadth
        // first.
        val texts = generateSequence(listOf<android.view.View>(activity.window.decorView)) { level ->
            level.flatMap { view -> (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null }
        }.flatten().filterIsInstance<android.widget.TextView>().map { it.text.toString() }.toList()
        // startsWith allows extra text after the status, and the message lists every text found if
        // the check fails.
        assertTrue(texts.toString(), texts.any { it.startsWith(stopped) })
    }
}
