/*
 * Builds a DeviceProfile from Build fields and system settings, replacing blank values with
 * fallbacks so that every text field is non-blank.
 */
package com.cyrarex.pocketserver.device

import android.content.Context
import android.os.Build
import android.provider.Settings

object DeviceInfo {
    fun profile(context: Context): DeviceProfile {
        val model = Build.MODEL.trim().ifBlank { "Android" }
        // The settings name wins, and the model is used only when no name is set or it is blank.
        val name = deviceName(context)?.trim().orEmpty().ifBlank { model }

        return DeviceProfile(
            name = name,
            manufacturer = Build.MANUFACTURER.trim().ifBlank { "Android" },
            model = model,
            androidVersion = Build.VERSION.RELEASE.orEmpty().ifBlank { Build.VERSION.SDK_INT.toString() },
            sdk = Build.VERSION.SDK_INT,
        )
    }

    /**
     * The global device name is preferred, and the Secure "bluetooth_name" is read only when that
     * name is null or blank; the result can still be null.
     */
    private fun deviceName(context: Context): String? {
        return Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
            ?.takeIf { it.isNotBlank() }
            ?: Settings.Secure.getString(context.contentResolver, "bluetooth_name")
    }
}
