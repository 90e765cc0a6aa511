/*
 * Stores the input mode string as given, without checking its value.
 */
package com.wj.kidsmath.data

import androidx.datastore.preferences.core.MutablePreferences

/** The pure input-mode write. */
fun setInputModeEdit(prefs: MutablePreferences, value: String) {
    prefs[Prefs.Keys.INPUT_MODE] = value
}
