package com.wj.kidsmath.engine

/** 轮结束经验明细，给汇总页用。 */
data class RewardLine(val label: String, val xp: Int)
