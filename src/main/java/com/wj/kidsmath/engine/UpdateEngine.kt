/*
 * Turns an update tier into an XP, material and stardust reward, and compares integer version
 * codes.
 */
package com.wj.kidsmath.engine

object UpdateEngine {
    /** 档级 → 升级奖励，档级至少按 1 计。 */
    fun updateReward(level: Int): UpdateReward {
        // Level 4 gives 110 XP, 5 materials and 1 stardust.
        val l = level.coerceAtLeast(1)
        return UpdateReward(
            xp = 50 + 15 * l,
            materials = 3 + l / 2,
            stardust = 1 + l / 10,
        )
    }

    /** 远端版本号是否比当前新。 */
    fun isNewerVersion(remoteVersionCode: Int, currentVersionCode: Int): Boolean =
        remoteVersionCode > currentVersionCode
}
