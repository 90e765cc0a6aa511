/*
 * Stores a type's correct and total counts unconditionally, replacing any earlier pair without
 * comparing scores.
 */
package com.wj.kidsmath.data

import androidx.datastore.preferences.core.MutablePreferences

/** The pure best write. */
fun setBestEdit(prefs: MutablePreferences, typeId: String, correct: Int, total: Int) {
    prefs[Prefs.Keys.bestCorrect(typeId)] = correct
    prefs[Prefs.Keys.bestTotal(typeId)] = total
}
