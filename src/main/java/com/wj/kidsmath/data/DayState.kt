package com.wj.kidsmath.data

/** 单日累计。 */
data class DayState(val xp: Int, val sessions: Int)
