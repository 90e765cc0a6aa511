package com.wj.kidsmath.data

/** 单个关卡统计。 */
data class AreaStats(val area: Int, val rounds: Int, val deaths: Int, val iron: Int)
