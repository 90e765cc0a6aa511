/*
 * Immutable value pairing a first round count with a best round count.
 */
package com.wj.kidsmath.data

data class BossRecord(val firstRounds: Int, val bestRounds: Int)
