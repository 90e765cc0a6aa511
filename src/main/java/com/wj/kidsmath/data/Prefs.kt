/*
 * Persists settings, XP and daily totals, per-type best scores, equipment and stardust, the boss
 * ladder with per-boss round records, and per-area battle stats in the preferences DataStore
 * reached through context.dataStore. Reads take one snapshot with data.first() and fall back to
 * fixed defaults when a key is absent. Writes go through dataStore.edit, and methods that read and
 * then write the same keys do both inside one edit block so the change lands as one transaction.
 * Daily and area records are tagged with a day string or area number, so values stored under
 * another tag read as zero. Boss values read before migrateLadder has run are still in the old
 * numbering.
 */
package com.wj.kidsmath.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.wj.kidsmath.InputMode
import com.wj.kidsmath.engine.Loadout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The one preferences DataStore of the app, shared by every Prefs instance. */
private val Context.dataStore by preferencesDataStore(name = "kidsmath")

// 设置 / 成长 / 每日 / 每种题型的最佳成绩：跨启动持久化。
class Prefs(private val context: Context) {

    /**
     * Key names are the stored identifiers, so renaming one leaves old data unread; the boss round
     * key names must stay in step with FIRST_ROUNDS_PREFIX and BEST_ROUNDS_PREFIX, which
     * migrateLadder parses.
     */
    internal object Keys {
        val SOUND = booleanPreferencesKey("sound_on")
        val INPUT_MODE = stringPreferencesKey("input_mode")       // 作答方式
        val REDUCE_MOTION = booleanPreferencesKey("reduce_motion")
        val HAPTICS_ON = booleanPreferencesKey("haptics_on")      // 震动反馈：默认开
        val XP_TOTAL = intPreferencesKey("xp_total")
        val SEEN_LEVEL = intPreferencesKey("seen_level")
        val DAY_KEY = stringPreferencesKey("day_key")
        val DAY_XP = intPreferencesKey("day_xp")
        val DAY_SESSIONS = intPreferencesKey("day_sessions")
        val WRONG_RETRY_DAY = stringPreferencesKey("wrong_retry_day") // 最近一次“错题再来一次”领取的日期
        val WEAPON_LEVEL = intPreferencesKey("weapon_level")
        val WEAPON_MATERIAL = intPreferencesKey("weapon_material")
        val WEAPON_PROGRESS = intPreferencesKey("weapon_progress")
        val STARDUST = intPreferencesKey("stardust")
        val BOSS_INDEX = intPreferencesKey("boss_index")                // 下一个要挑战的 BOSS 序号（从 1 起）
        val BOSS_CLEARED = intPreferencesKey("boss_cleared")            // 已通关的 BOSS 数
        val LADDER_VERSION = intPreferencesKey("ladder_version")        // BOSS 梯子布局版本：缺省 1，重排后为 2
        val AREA_NO = intPreferencesKey("area_no")                      // 当前关区
        val AREA_ROUNDS = intPreferencesKey("area_rounds")              // 本区鏖战轮数
        val AREA_DEATHS = intPreferencesKey("area_deaths")              // 本区累计死亡次数
        val AREA_IRON = intPreferencesKey("area_iron")                  // 本区累计获得星铁
        val EGG_USED = booleanPreferencesKey("egg_used")                // 宇宙之卵是否已用过
        val LAST_VERSION_CODE = intPreferencesKey("last_version_code")  // 上次记录的 versionCode
        fun bestCorrect(typeId: String) = intPreferencesKey("best_correct_$typeId")
        fun bestTotal(typeId: String) = intPreferencesKey("best_total_$typeId")
        fun bossFirstRounds(index: Int) = intPreferencesKey("boss_first_rounds_$index")
        fun bossBestRounds(index: Int) = intPreferencesKey("boss_best_rounds_$index")
    }

    /**
     * Re-emits on every store change; the default of true matches getSound.
     */
    val soundOn: Flow<Boolean> = SoundFlow(context.dataStore.data)
    val inputMode: Flow<String> = PrefsInputModeFlow(context.dataStore.data).map { it ?: INPUT_MODE_SYSTEM }

    suspend fun getSound(): Boolean = context.dataStore.data.first()[Keys.SOUND] ?: true
    suspend fun setSound(on: Boolean) { context.dataStore.edit { setSoundEdit(it, on) } }

    /**
     * Unlike the inputMode flow, this returns null when never set, so callers can tell an unset
     * mode from the default.
     */
    suspend fun getInputMode(): String? = context.dataStore.data.first()[Keys.INPUT_MODE]
    suspend fun setInputMode(mode: String) { context.dataStore.edit { setInputModeEdit(it, mode) } }
    suspend fun getReduceMotion(): Boolean = context.dataStore.data.first()[Keys.REDUCE_MOTION] ?: false
    suspend fun setReduceMotion(on: Boolean) { context.dataStore.edit { setReduceMotionEdit(it, on) } }

    suspend fun getHaptics(): Boolean = context.dataStore.data.first()[Keys.HAPTICS_ON] ?: true
    suspend fun setHaptics(on: Boolean) { context.dataStore.edit { setHapticsEdit(it, on) } }

    /**
     * Both values come from the same snapshot; a type with no record yields (0, 0).
     */
    suspend fun getBest(typeId: String): Pair<Int, Int> {
        val prefs = context.dataStore.data.first()
        return (prefs[Keys.bestCorrect(typeId)] ?: 0) to (prefs[Keys.bestTotal(typeId)] ?: 0)
    }

    /**
     * Both values are overwritten unconditionally, so any "is this better" check happens in the
     * caller.
     */
    suspend fun setBest(typeId: String, correct: Int, total: Int) {
        context.dataStore.edit { setBestEdit(it, typeId, correct, total) }
    }

    suspend fun getXpTotal(): Int = context.dataStore.data.first()[Keys.XP_TOTAL] ?: 0
    suspend fun getSeenLevel(): Int = context.dataStore.data.first()[Keys.SEEN_LEVEL] ?: 1

    /** 读取某天的累计；若存的是别的日期则视为新的一天、返回零。 */
    suspend fun loadDay(today: String): DayState {
        val prefs = context.dataStore.data.first()
        // A stored day other than today yields zeros without clearing anything; the old values
        // stay until commitSession overwrites them.
        if (prefs[Keys.DAY_KEY] != today) return DayState(0, 0)
        return DayState(prefs[Keys.DAY_XP] ?: 0, prefs[Keys.DAY_SESSIONS] ?: 0)
    }

    /** 原子地领取今日的错题再来一次奖励：今天尚未领过则记下今天并返回 true，否则返回 false。 */
    suspend fun claimWrongRetryBonus(today: String): Boolean {
        var claimed = false
        // The check and the write share one edit, so of two claims on the same day only the first
        // sees a different date and returns true.
        context.dataStore.edit {
            if (it[Keys.WRONG_RETRY_DAY] != today) {
                it[Keys.WRONG_RETRY_DAY] = today
                claimed = true
            }
        }
        return claimed
    }

    /**
     * 原子地记入一场结束后的结果：累计 XP / 已见等级，并把 gainedXp 与（可选）1 场
     * 计入指定天。countSession=false 时只累计 XP、不计场次。跨天时自动从 0 起算。
     */
    suspend fun commitSession(today: String, gainedXp: Int, newTotalXp: Int, seenLevel: Int, countSession: Boolean = true) {
        context.dataStore.edit { prefs ->
            val isSameDay = prefs[Keys.DAY_KEY] == today
            val curXp = (if (isSameDay) (prefs[Keys.DAY_XP] ?: 0) else 0)
            val curSes = (if (isSameDay) (prefs[Keys.DAY_SESSIONS] ?: 0) else 0)
            prefs[Keys.DAY_KEY] = today
            prefs[Keys.DAY_XP] = curXp + gainedXp
            prefs[Keys.DAY_SESSIONS] = curSes + (if (countSession) 1 else 0)
            prefs[Keys.XP_TOTAL] = newTotalXp
            prefs[Keys.SEEN_LEVEL] = seenLevel
        }
    }

    /** 宇宙之卵是否已用过。 */
    suspend fun isEggUsed(): Boolean = context.dataStore.data.first()[Keys.EGG_USED] ?: false
    /**
     * One-way flag; nothing here resets it.
     */
    suspend fun markEggUsed() { context.dataStore.edit { it[Keys.EGG_USED] = true } }

    /** 同时写入 XP 总量与已见等级。 */
    suspend fun setXpTotal(totalXp: Int, seenLevel: Int) {
        context.dataStore.edit { setXpTotalEdit(it, totalXp, seenLevel) }
    }

    /**
     * 升级奖励：versionCode 高于上次记录值且本版有奖励时，原子地记入 XP / 已见等级
     * 与装备、星铁，并在同一事务里把 last_version_code 推到 [currentVersionCode]。
     * 没有记录时只写入版本戳：[establishedInstall] 或存储为空时记 0，否则记 1。
     * 返回是否实际领取了。
     */
    suspend fun claimUpdateReward(
        currentVersionCode: Int,
        establishedInstall: Boolean,
        newTotalXp: Int,
        seenLevel: Int,
        loadout: Loadout,
    ): Boolean {
        var claimed = false
        context.dataStore.edit { prefs ->
            val last = prefs[Keys.LAST_VERSION_CODE]
            // A reward is considered only when a stamp exists and the current code is above it; a
            // missing stamp is only initialised, and an equal or lower code changes nothing.
            if (last != null && currentVersionCode > last) {
                // Every version has a reward (UpdateEngine.updateReward, sized by level), which the
                // caller has already added to the totals and the loadout it passes.
                prefs[Keys.LAST_VERSION_CODE] = currentVersionCode
                prefs[Keys.XP_TOTAL] = newTotalXp
                prefs[Keys.SEEN_LEVEL] = seenLevel
                prefs[Keys.WEAPON_LEVEL] = loadout.weaponLevel
                prefs[Keys.WEAPON_MATERIAL] = loadout.materials
                prefs[Keys.WEAPON_PROGRESS] = loadout.progress
                // Equipment fields and stardust are replaced by the passed loadout.
                prefs[Keys.STARDUST] = loadout.stardust
                claimed = true
            } else if (last == null) {
                // No reward is given on the call that first writes the stamp; the next call with a
                // higher code becomes eligible. An empty store here means nothing has been saved
                // yet.
                if (establishedInstall || prefs.asMap().isEmpty()) {
                    prefs[Keys.LAST_VERSION_CODE] = 0
                } else {
                    prefs[Keys.LAST_VERSION_CODE] = 1
                }
            }
        }
        return claimed
    }

    // ---- 装备与星铁 ----
    suspend fun loadLoadout(): Loadout {
        // Every missing field defaults to 0.
        val prefs = context.dataStore.data.first()
        return Loadout(
            weaponLevel = prefs[Keys.WEAPON_LEVEL] ?: 0,
            materials = prefs[Keys.WEAPON_MATERIAL] ?: 0,
            progress = prefs[Keys.WEAPON_PROGRESS] ?: 0,
            stardust = prefs[Keys.STARDUST] ?: 0,
        )
    }

    /**
     * Overwrites stardust too, so whichever of this and addStardust commits later wins.
     */
    suspend fun saveLoadout(loadout: Loadout) {
        context.dataStore.edit { saveLoadoutEdit(it, loadout) }
    }

    /** 原子地给星铁加上 [delta]。返回加后总量。 */
    suspend fun addStardust(delta: Int): Int {
        // Read, add and write happen in one edit; a negative delta subtracts with no lower bound
        // applied. Example: stored 120, delta -30 stores and returns 90.
        var total = 0
        context.dataStore.edit {
            total = (it[Keys.STARDUST] ?: 0) + delta
            it[Keys.STARDUST] = total
        }
        return total
    }

    // ---- BOSS 梯子 ----

    /**
     * 把旧布局的 BOSS 进度搬进新梯子：序号、通关数与首通/最佳轮数记录按
     * [remapOldBossIndex] 换到新序号，然后写入新布局版本。已是新版本时不做任何事。
     */
    suspend fun migrateLadder() {
        val prefs = context.dataStore.data.first()
        // A missing version counts as 1, so an old store migrates and a store already at 2 returns
        // at once.
        if ((prefs[Keys.LADDER_VERSION] ?: LADDER_VERSION_V1) >= LADDER_VERSION) return
        val oldIndex = prefs[Keys.BOSS_INDEX] ?: 1
        val oldCleared = prefs[Keys.BOSS_CLEARED] ?: 0
        // (旧序号, 是否首通记录, 轮数)
        val records = mutableListOf<Triple<Int, Boolean, Int>>()
        // Collects every Int entry whose name starts with a round prefix and ends in a number;
        // "boss_best_rounds_12" becomes (12, false, value).
        for ((key, value) in prefs.asMap()) {
            if (value !is Int) continue
            val name = key.name
            val firstSuffix = name.removePrefix(FIRST_ROUNDS_PREFIX)
            val bestSuffix = name.removePrefix(BEST_ROUNDS_PREFIX)
            // The continue stops a first-round name from also being tested against the best
            // prefix.
            if (firstSuffix != name) {
                firstSuffix.toIntOrNull()?.let { records.add(Triple(it, true, value)) }
                continue
            }
            if (bestSuffix != name) {
                bestSuffix.toIntOrNull()?.let { records.add(Triple(it, false, value)) }
            }
        }
        // All old keys are removed before any new one is written, because a new index can equal
        // another record's old index (old 11 maps to 12 while old 12 maps to 13); a single pass
        // would delete a value just written.
        context.dataStore.edit { edit ->
            for ((old, isFirst, _) in records) {
                edit.remove(if (isFirst) Keys.bossFirstRounds(old) else Keys.bossBestRounds(old))
            }
            for ((old, isFirst, rounds) in records) {
                // Example: old 1 stays 1, 10 stays 10, 11 becomes 12, 21 becomes 23, so new
                // positions 11 and 22 stay free.
                val index = remapOldBossIndex(old)
                edit[if (isFirst) Keys.bossFirstRounds(index) else Keys.bossBestRounds(index)] = rounds
            }
            edit[Keys.BOSS_INDEX] = remapOldBossIndex(oldIndex)
            // The cleared count is remapped like an index; zero or less stays 0.
            edit[Keys.BOSS_CLEARED] = if (oldCleared <= 0) 0 else remapOldBossIndex(oldCleared)
            // The version is written in the same edit, so the remapped keys and the new version
            // become visible together.
            edit[Keys.LADDER_VERSION] = LADDER_VERSION
        }
    }

    /** 梯子新布局版本。无该键 = 1（重排前存量）；迁移把存量搬进新布局后写 2。 */
    companion object {
        /** The input mode stored when none was chosen: the app's default, the on-screen keypad. */
        internal val INPUT_MODE_SYSTEM = InputMode.KEYPAD.name
        private const val LADDER_VERSION = 2
        private const val LADDER_VERSION_V1 = 1
        // 旧布局每关的 BOSS 数（迁移把旧序映射进新梯子）。
        private const val OLD_BOSSES_PER_AREA = 10
        // 迁移时识别旧的轮数记录键。
        private const val FIRST_ROUNDS_PREFIX = "boss_first_rounds_"
        /**
         * Must match the names built by Keys.bossFirstRounds and Keys.bossBestRounds.
         */
        private const val BEST_ROUNDS_PREFIX = "boss_best_rounds_"

        /** 旧序号 → 新序号：1 及以下 → 1，之后每 [OLD_BOSSES_PER_AREA] 个旧序号多让出一个新位置。 */
        internal fun remapOldBossIndex(old: Int): Int =
            if (old <= 1) 1 else old + (old - 1) / OLD_BOSSES_PER_AREA
    }

    /**
     * A missing index starts the ladder at 1, a missing cleared count at 0.
     */
    suspend fun getBossIndex(): Int = context.dataStore.data.first()[Keys.BOSS_INDEX] ?: 1
    suspend fun getBossCleared(): Int = context.dataStore.data.first()[Keys.BOSS_CLEARED] ?: 0

    /** 原子地推进 BOSS 梯子：序号 + 通关数。 */
    suspend fun commitBoss(index: Int, cleared: Int) {
        // Both values are stored exactly as given; no check that they agree.
        context.dataStore.edit {
            it[Keys.BOSS_INDEX] = index
            it[Keys.BOSS_CLEARED] = cleared
        }
    }

    /** 一次读出 1..[cleared] 号 BOSS 的首通/最佳轮数（无记录跳过）。 */
    suspend fun loadBossRecords(cleared: Int): Map<Int, BossRecord> {
        // Zero or negative cleared returns an empty map without reading the store.
        if (cleared <= 0) return emptyMap()
        val prefs = context.dataStore.data.first()
        return (1..cleared).mapNotNull { i ->
            val first = prefs[Keys.bossFirstRounds(i)] ?: return@mapNotNull null
            // A boss with a first-round record but no best record reports first as its best.
            i to BossRecord(first, prefs[Keys.bossBestRounds(i)] ?: first)
        }.toMap()
    }

    /**
     * 记一次 BOSS 通关轮数，原子地建首通档案 + 刷新最佳轮数。返回该 BOSS 的记录。
     * 首通轮数一次写定永不变；最佳轮数只取更优（更小）。
     */
    suspend fun recordBossWin(index: Int, rounds: Int): BossRecord {
        var record = BossRecord(rounds, rounds)
        context.dataStore.edit { record = recordBossWinEdit(it, index, rounds) }
        return record
    }

    // ---- 关区统计 ----

    /** 读关区统计：只在档内记录属于 [area] 时如实返回，否则全零。 */
    suspend fun loadAreaStats(area: Int): AreaStats {
        val prefs = context.dataStore.data.first()
        // Only one area's stats are kept, so after moving to another area the previous area reads
        // as zeros.
        if (prefs[Keys.AREA_NO] != area) return AreaStats(area, 0, 0, 0)
        return AreaStats(
            area = area,
            rounds = prefs[Keys.AREA_ROUNDS] ?: 0,
            deaths = prefs[Keys.AREA_DEATHS] ?: 0,
            iron = prefs[Keys.AREA_IRON] ?: 0,
        )
    }

    /**
     * 记一场属于 [area] 的战斗结算：+[rounds] 轮、[lost] 时死亡次数 +1、+[iron]
     * 星铁，原子累加。返回刷新后的统计。档内 area_no 不符时从零起算。
     */
    suspend fun recordAreaBattle(area: Int, rounds: Int, lost: Boolean, iron: Int): AreaStats {
        var stats = AreaStats(area, 0, 0, 0)
        context.dataStore.edit {
            val sameArea = it[Keys.AREA_NO] == area
            // Example: stored area 3 with 20 rounds, 1 death, 50 iron; a lost 4-round battle
            // earning 10 iron gives 24, 2, 60. For a different stored area it gives 4, 1, 10 and
            // retags the record.
            val newRounds = (if (sameArea) it[Keys.AREA_ROUNDS] ?: 0 else 0) + rounds
            val newDeaths = (if (sameArea) it[Keys.AREA_DEATHS] ?: 0 else 0) + (if (lost) 1 else 0)
            val newIron = (if (sameArea) it[Keys.AREA_IRON] ?: 0 else 0) + iron
            it[Keys.AREA_NO] = area
            it[Keys.AREA_ROUNDS] = newRounds
            it[Keys.AREA_DEATHS] = newDeaths
            it[Keys.AREA_IRON] = newIron
            stats = AreaStats(area, newRounds, newDeaths, newIron)
        }
        return stats
    }
}
