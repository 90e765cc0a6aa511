/*
 * Plain value holder for the amounts that UpdateEngine.updateReward computes per tier.
 */
package com.wj.kidsmath.engine

data class UpdateReward(
    val xp: Int,
    val materials: Int,
    val stardust: Int,
)
