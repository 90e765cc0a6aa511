/*
 * Immutable snapshot of one battle that derives health fractions, a three-stage boss act and turn
 * gating from its phase.
 */
package com.wj.kidsmath

import com.wj.kidsmath.engine.Boss

// 战斗状态
data class BattleState(
    val boss: Boss,
    val playerMaxHp: Int,
    val playerHp: Int,
    val bossHp: Int,
    val round: Int = 0,                 // 已进行的回合数
    val phase: BattlePhase = BattlePhase.READY,
    val playerHitKey: Int = 0,          // 每次命中递增，用于片段触发
    val playerHit: Int = 0,             // 本次对 BOSS 造成的伤害
    val lastCrit: Boolean = false,
    val bossHitKey: Int = 0,
    val bossHit: Int = 0,
    val powerArea: Int = 1,
    val isReplay: Boolean = false,      // 重打模式
    val recordFirst: Int? = null,
    val recordBest: Int? = null,
    val showIntro: Boolean = false,
) {
    /**
     * Returns 0 when max HP is not positive, which avoids dividing by zero, and clamps to 0..1 so
     * negative HP reads as 0.
     */
    val playerHpFraction: Float
        get() = if (playerMaxHp <= 0) 0f else (playerHp.toFloat() / playerMaxHp).coerceIn(0f, 1f)
    val bossHpFraction: Float
        get() = if (boss.maxHp <= 0) 0f else (bossHp.toFloat() / boss.maxHp).coerceIn(0f, 1f)
    /**
     * Thresholds are strict; with 30 max HP, 21 HP (0.7) gives 0, 15 HP (0.5) gives 1 and 9 HP
     * (0.3) gives 2.
     */
    val bossAct: Int  // 按 BOSS 剩余血量分为 0、1、2 三个阶段
        get() = when {
            bossHpFraction > 2f / 3f -> 0
            bossHpFraction > 1f / 3f -> 1
            else -> 2
        }
    /**
     * Windup and hit phases are neither over nor actionable, so input stays locked during them.
     */
    val over: Boolean get() = phase == BattlePhase.WON || phase == BattlePhase.LOST
    val canAct: Boolean get() = phase == BattlePhase.READY
}
