/*
 * Copies all four loadout fields into their preference keys in one edit, overwriting earlier
 * values without reading them first.
 */
package com.wj.kidsmath.data

import androidx.datastore.preferences.core.MutablePreferences
import com.wj.kidsmath.engine.Loadout

/** The pure loadout write. */
fun saveLoadoutEdit(prefs: MutablePreferences, loadout: Loadout) {
    prefs[Prefs.Keys.WEAPON_LEVEL] = loadout.weaponLevel
    prefs[Prefs.Keys.WEAPON_MATERIAL] = loadout.materials
    prefs[Prefs.Keys.WEAPON_PROGRESS] = loadout.progress
    prefs[Prefs.Keys.STARDUST] = loadout.stardust
}
