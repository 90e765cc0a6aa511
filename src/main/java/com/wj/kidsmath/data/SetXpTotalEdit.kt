/*
 * Replaces both XP values in one edit; the total is stored as given, not added.
 */
package com.wj.kidsmath.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * The pure XP-ledger write: set the running [totalXp] and the seen-level marker
 * [seenLevel].
 */
fun setXpTotalEdit(prefs: MutablePreferences, totalXp: Int, seenLevel: Int) {
    prefs[Prefs.Keys.XP_TOTAL] = totalXp
    prefs[Prefs.Keys.SEEN_LEVEL] = seenLevel
}
