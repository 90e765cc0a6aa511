package com.wj.kidsmath.engine

/** 一次回合制对战的结果（[BattleSim.simulate] 返回） */
data class BattleOutcome(
    val win: Boolean,
    /** 战斗回合数。赢时=击杀 Boss 的回合；输时=被打死的回合 */
    val rounds: Int,
    /** 战斗结束时剩余HP（输时 0） */
    val hpLeft: Int,
    /** 总共承受的伤害 = hp − hpLeft（输时 = hp） */
    val damageTaken: Int
)
