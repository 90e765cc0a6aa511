/*
 * Stores the sound switch that SoundFlow reads back, replacing any earlier value.
 */
package com.wj.kidsmath.data

import androidx.datastore.preferences.core.MutablePreferences

/** The pure sound write. */
fun setSoundEdit(prefs: MutablePreferences, value: Boolean) {
    prefs[Prefs.Keys.SOUND] = value
}
