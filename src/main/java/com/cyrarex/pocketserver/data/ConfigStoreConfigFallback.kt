/*
 * Lets a Preferences flow collector replace an IOException with one empty Preferences emission, so
 * collection goes on; every other error is rethrown unchanged.
 */
package com.cyrarex.pocketserver.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.emitEmptyOnIoError(error: Throwable) {
    if (error is IOException) {
        emit(emptyPreferences())
    } else {
        throw error
    }
}
