/*
 * Turn phases of a battle; only READY accepts input, while WON and LOST end it.
 */
package com.wj.kidsmath

enum class BattlePhase {
    READY,          // 等待孩子出招
    PLAYER_WINDUP,  // 出招动作播放中（锁定操作）
    PLAYER_HIT,     // 击中片段
    BOSS_WINDUP,    // BOSS 出招提示（朝向玩家）
    BOSS_HIT,       // BOSS 招式命中片段
    WON,
    LOST,
}
