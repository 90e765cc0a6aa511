/*
 * Stores the reduced-motion switch in a preferences edit, replacing any earlier value.
 */
package com.wj.kidsmath.data

import androidx.datastore.preferences.core.MutablePreferences

/** The pure reduced-motion write. */
fun setReduceMotionEdit(prefs: MutablePreferences, value: Boolean) {
    prefs[Prefs.Keys.REDUCE_MOTION] = value
}
