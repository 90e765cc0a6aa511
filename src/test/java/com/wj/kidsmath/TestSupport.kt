/*
 * Helpers shared by the tests that start MainActivity.
 */
package com.wj.kidsmath

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking

/** The activity's own GameViewModel, the one its screen shows. */
val MainActivity.vm: GameViewModel get() = ViewModelProvider(this)[GameViewModel::class.java]

/** The app's one preferences DataStore (private to Prefs.kt). */
@Suppress("UNCHECKED_CAST")
fun savedData(context: Context): DataStore<Preferences> =
    Class.forName("com.wj.kidsmath.data.PrefsKt").getMethod("access\$getDataStore", Context::class.java)
        .invoke(null, context) as DataStore<Preferences>

/** Wipes what the app saved, so each test starts as a fresh install. */
fun clearSavedData(context: Context) = runBlocking { savedData(context).edit { it.clear() } }

/** A port on this machine where nothing listens. */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Points the update check at [url]; by default at a local port where nothing answers. */
fun pointUpdatesAt(url: String = "http://127.0.0.1:${freePort()}/apps/kids-math/release.json") {
    System.setProperty("kidsmath.update.manifestUrl", url)
}
