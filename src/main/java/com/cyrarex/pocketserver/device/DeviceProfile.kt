/*
 * Holds a device's identity and formats its manufacturer and model into one display line.
 */
package com.cyrarex.pocketserver.device

data class DeviceProfile(
    val name: String,
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val sdk: Int,
) {
    val modelLine: String
        get() {
            // Only the first character is titlecased, so "google" becomes "Google" and the rest is
            // left unchanged.
            val manufacturerLabel = manufacturer.replaceFirstChar {
                if (it.isLowerCase()) it.titlecase() else it.toString()
            }
            // The dot separator is used when the name repeats the model, e.g. name "Pixel 7" and
            // model "Pixel 7" give "Google · Pixel 7"; otherwise a space joins them.
            return if (model.contains(name, ignoreCase = true) || name.equals(model, ignoreCase = true)) {
                "$manufacturerLabel · $model"
            } else {
                "$manufacturerLabel $model"
            }
        }
}
