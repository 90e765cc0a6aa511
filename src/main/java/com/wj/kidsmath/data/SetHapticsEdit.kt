/*
 * Stores the haptics switch in a preferences edit, overwriting any earlier value.
 */
package com.wj.kidsmath.data

import androidx.datastore.preferences.core.MutablePreferences

/** The pure haptics write. */
fun setHapticsEdit(prefs: MutablePreferences, value: Boolean) {
    prefs[Prefs.Keys.HAPTICS_ON] = value
}
