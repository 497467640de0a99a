package com.cyrarex.pocketserver.ui

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.cyrarex.pocketserver.data.pocketDataStore
import com.cyrarex.pocketserver.runtime.RuntimeState
import com.cyrarex.pocketserver.runtime.ServerRuntime
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

val app: Application get() = ApplicationProvider.getApplicationContext()

fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

// The DataStore and the runtime holder live for the whole JVM, so every test starts them empty.
// A device has a primary external volume, which Environment.isExternalStorageManager reads.
fun resetAppState() {
    ShadowEnvironment.addExternalDir("emulated")
    runBlocking { app.pocketDataStore.edit { it.clear() } }
    ServerRuntime.update(RuntimeState())
}

// Runs the main looper until the condition holds; DataStore and the server work on other threads.
fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun waitForToast(expected: String) = waitFor { ShadowToast.getTextOfLatestToast() == expected }

private fun View.all(): Sequence<View> = sequenceOf(this) +
    ((this as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { group.getChildAt(it).all() } } ?: emptySequence())

// Finds the view of type T that shows the text or hint.
inline fun <reified T : TextView> Activity.view(label: String): T = views().filterIsInstance<T>()
    .first { it.text.toString() == label || it.hint?.toString() == label }

fun Activity.views(): Sequence<View> = window.decorView.all()
