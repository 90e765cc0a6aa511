package com.wj.kidsmath.engine

/**
 * 一只 Boss 的"标签 + 讲话 + 招牌招式"套装。
 */
data class BossPersona(
    val quirk: BossQuirk,
    /** 短标签，如"慢吞吞" */
    val tag: String,
    /** 怪物招牌招式名 */
    val moveName: String,
    /** 体现怪癖的挑衅台词 */
    val quirkLine: String,
    /** 开场台词 */
    val introLine: String,
    /** 二阶段台词 */
    val phase2Line: String,
    /** 三阶段台词 */
    val phase3Line: String,
    /** Boss 被击败时的台词 */
    val bossDefeatLine: String,
    /** 玩家失败时的台词 */
    val playerDefeatLine: String,
)
