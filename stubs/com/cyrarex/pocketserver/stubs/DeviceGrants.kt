// Stand-in for what a device's user grants and Robolectric does not: all-files (storage-manager)
// access, the notification permission, and the AndroidKeyStore provider. Used by the start and tests.
package com.cyrarex.pocketserver.stubs

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

object DeviceGrants {
    /** Grants what the user would grant on a phone, before the app's screens ask for it. */
    fun grant(app: Application) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // Environment.isExternalStorageManager asks AppOps about the first shared-storage volume.
        ShadowEnvironment.addExternalDir("storage")
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ALLOWED,
        )
        AndroidKeyStoreStub.register()
    }
}
