/*
 * Updates one stage's boss round counts inside a preferences edit and returns the new record.
 */
package com.wj.kidsmath.data

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.math.min

/**
 * The pure boss-win record edit. Reads the existing first/best for [stageIndex]; when this
 * is the first clear (no existing first) it becomes [rounds]; best is the min of the existing best
 * (or [rounds]) and [rounds]. Writes both and returns the new [BossRecord].
 */
fun recordBossWinEdit(
    prefs: MutablePreferences,
    stageIndex: Int,
    rounds: Int,
): BossRecord {
    val first = prefs[Prefs.Keys.bossFirstRounds(stageIndex)] ?: rounds
    val bestExisting = prefs[Prefs.Keys.bossBestRounds(stageIndex)]
    // With a stored best of 4, a win in 3 rounds makes the best 3, while a win in 6 keeps 4; the
    // stored first never changes once set.
    val best = min(bestExisting ?: rounds, rounds)
    prefs[Prefs.Keys.bossFirstRounds(stageIndex)] = first
    prefs[Prefs.Keys.bossBestRounds(stageIndex)] = best
    return BossRecord(first, best)
}
