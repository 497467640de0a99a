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
        assertEquals(2131230750, context.resources.getIdentifier("app_name", "string", context.packageName))
        assertTrue(context.getDrawable(R.drawable.ic_settings) != null)
        val page = context.assets.open("web/index.html").bufferedReader().use { it.readText() }
        assertTrue(page.contains("<html", ignoreCase = true))
    }

    @Test
    fun launcherActivityStartsFromTheManifest() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(activity.window.decorView.isShown || !activity.isFinishing)
    }
}
