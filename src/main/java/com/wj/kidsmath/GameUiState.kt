/*
 * Holds the math game's whole screen state as one immutable value: the round settings, the round
 * in progress, experience and combo counters, the equipment loadout and boss fight, and update and
 * version info. The getters below are not stored. Each one works its value out from these fields
 * through the engine objects, so every copy of the state reports numbers that match its own
 * fields.
 */
package com.wj.kidsmath

import com.wj.kidsmath.data.AreaStats
import com.wj.kidsmath.data.BossRecord
import com.wj.kidsmath.data.UpdateInfo
import com.wj.kidsmath.engine.Area
import com.wj.kidsmath.engine.AreaCatalog
import com.wj.kidsmath.engine.BattleSim
import com.wj.kidsmath.engine.Boss
import com.wj.kidsmath.engine.LevelInfo
import com.wj.kidsmath.engine.Loadout
import com.wj.kidsmath.engine.LoadoutEngine
import com.wj.kidsmath.engine.MathType
import com.wj.kidsmath.engine.Question
import com.wj.kidsmath.engine.QuestionEngine
import com.wj.kidsmath.engine.Settlement
import com.wj.kidsmath.engine.WrongItem

data class GameUiState(
    val screen: Screen = Screen.HOME,

    // 配置
    val type: MathType? = null,
    val count: Int = 10,
    val tables: Set<Int> = (2..9).toSet(),

    // 一局进行中
    val questions: List<Question> = emptyList(),
    val index: Int = 0,
    val correct: Int = 0,
    val wrong: List<WrongItem> = emptyList(),
    val input: String = "",
    val locked: Boolean = false,          // 刚答完、等进下一题
    val feedback: Feedback? = null,
    val elapsedSec: Long = 0,
    val soundOn: Boolean = true,
    val inputMode: InputMode = InputMode.KEYPAD,
    val reduceMotion: Boolean = false,
    val hapticsOn: Boolean = true,

    // 一局结束后的结算数据
    val result: ResultData? = null,

    // 抛屑：递增 key 触发粒子重新播放
    val confettiKey: Int = 0,

    // —— 游戏化外圈 ——
    val totalXp: Int = 0,                 // 跨局累积经验
    val levelInfo: LevelInfo = LevelInfo(1, 0, 60),  // 当前等级信息
    val combo: Int = 0,                   // 本局当前连击
    val maxCombo: Int = 0,                // 本局最高连击
    val xpPopKey: Int = 0,                // 经验飘字 key
    val xpPopAmount: Int = 0,             // 本次加的经验
    val settlement: Settlement? = null,   // 最近一题的结算摘要
    val isWrongRetry: Boolean = false,    // 当前是否在错题重做轮

    // —— 背包 / 掉落 ——
    val loadout: Loadout = Loadout(0, 0, 0, 0),
    val sessionDrops: Int = 0,                      // 本轮已掉落件数
    val boss: Boss? = null,                         // 当前出战残影（未挑战则 null）
    val bossCleared: Int = 0,                       // 已击败的最新残影层
    val battle: BattleState? = null,                // 战斗过程数据
    val bossRecords: Map<Int, BossRecord> = emptyMap(),  // 各层战绩
    val areaStats: AreaStats = AreaStats(1, 0, 0, 0),    // 领地数据
    val notice: GameNotice? = null,                 // 顶部提示

    // —— 更新 ——
    val updateInfo: UpdateInfo? = null,   // 检查到的更新信息
    val checkingUpdate: Boolean = false,  // 是否正在检查更新

    // —— 版本 / 彩蛋 ——
    val eggUsed: Boolean = false,         // 版本号彩蛋是否已触发
    val appVersionName: String = "",      // 当前版本号
) {
    // getOrNull gives null once index passes the last question, for example index 10 in a
    // 10-question list, instead of throwing.
    val current: Question? get() = questions.getOrNull(index)
    // Tables are sorted before the engine filters them. The result is true only if at least one
    // table is left usable.
    val hasUsableTables: Boolean get() = QuestionEngine.usableTables(tables.sorted()).isNotEmpty()
    // A null type can never start. A type without tables can start whatever the table set holds.
    val canStart: Boolean get() = type != null && (!type.hasTables || hasUsableTables)

    // —— 属性：基础数值 + 装备加成（攻击），体力取基础值 ——
    val baseAttack: Int get() = LoadoutEngine.baseAttack(levelInfo.level)
    val maxHp: Int get() = LoadoutEngine.maxHp(levelInfo.level)
    // Only attack gets the equipment bonus. Max HP comes from the level alone.
    val attack: Int get() = baseAttack + loadout.bonus

    // —— 掉落轨道 ——
    val dropInterval: Int get() = if (type != null) LoadoutEngine.dropInterval(type) else 0
    val dropProgress: Int get() = loadout.progress

    // —— 门槛：击败当前残影所需攻击，与当前攻击的差距 ——
    val requiredAttack: Int get() = boss?.let { BattleSim.requiredAttack(maxHp, it.maxHp, it.attack) } ?: 0
    // Clamped at zero: a required attack of 40 against an attack of 45 gives 0, not -5, and
    // canBeatBoss then turns true.
    val attackGap: Int get() = (requiredAttack - attack).coerceAtLeast(0)
    val canBeatBoss: Boolean get() = boss != null && attackGap == 0

    // Gives 0 when no boss is set, so it cannot be told apart from a real zero chance.
    val bossWinChance: Int
        get() = boss?.let { BattleSim.winProbability(attack, maxHp, it.maxHp, it.attack) } ?: 0

    // With no boss, the area and position fall back to index 1, so a value is always returned.
    val area: Area get() = AreaCatalog.of(boss?.index ?: 1)
    val areaPosition: Int get() = AreaCatalog.positionInArea(boss?.index ?: 1)
    val powerArea: Int get() = area.number          // 当前领地的编号
}
