/*
 * Runs the whole game from one StateFlow of GameUiState, covering settings, practice sets, boss
 * battles, rewards and the update check. On creation it loads saved settings and progress, may
 * grant a once-per-version update reward, then starts a silent update check. A practice set runs
 * through startPractice, submit, nextQuestion, finish and then settlePractice; goHome settles a
 * set that is left part-way, and sessionSettled stops a set from paying out twice. A battle runs
 * through startBattle, then attackOnce, which steps through timed phases in a coroutine, then
 * finishBattle. Each change goes into memory first and is then saved in a launched coroutine;
 * advanceJob holds the pending delayed step and is cancelled whenever the screen changes.
 */
package com.wj.kidsmath

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.wj.kidsmath.audio.Haptics
import com.wj.kidsmath.audio.Sfx
import com.wj.kidsmath.data.AreaStats
import com.wj.kidsmath.data.BossRecord
import com.wj.kidsmath.data.Prefs
import com.wj.kidsmath.data.UpdateCheckResult
import com.wj.kidsmath.data.UpdateChecker
import com.wj.kidsmath.engine.AreaCatalog
import com.wj.kidsmath.engine.BattleSim
import com.wj.kidsmath.engine.Boss
import com.wj.kidsmath.engine.BossCatalog
import com.wj.kidsmath.engine.LoadoutEngine
import com.wj.kidsmath.engine.MaterialGain
import com.wj.kidsmath.engine.MathType
import com.wj.kidsmath.engine.Question
import com.wj.kidsmath.engine.QuestionEngine
import com.wj.kidsmath.engine.RewardEngine
import com.wj.kidsmath.engine.Scoring
import com.wj.kidsmath.engine.Settlement
import com.wj.kidsmath.engine.UpdateEngine
import com.wj.kidsmath.engine.Weapon
import com.wj.kidsmath.engine.WrongItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.time.LocalDate
import kotlin.random.Random

/**
 * The Application is needed for Prefs, Haptics and the package lookup in readAppVersion.
 */
class GameViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * All persistent reads and writes go through prefs, and the writes run in viewModelScope, so
     * the UI state changes before the data is saved.
     */
    private val prefs = Prefs(app)
    private val sfx = Sfx()
    val haptics = Haptics(app)
    /**
     * Ticks elapsedSec during practice; startTimer replaces it, and finish, goHome and onCleared
     * cancel it.
     */
    private var timerJob: Job? = null
    /** 答题后自动进入下一题、以及战斗动画的协程；离开时要取消，否则会跳回残留的流程。 */
    private var advanceJob: Job? = null
    /** 本组已经走过结算（finish/goHome 谁先谁生效）——再收尾不得二次发奖。 */
    private var sessionSettled = false
    /** 本次运行中已经放过登场剧情的 Boss 序号。 */
    private var introShownForIndex: Int? = null
    /**
     * A value of 0 means the package info could not be read, and checkForUpdate then refuses to
     * query.
     */
    private var appVersionCode = 0
    private var appVersionName = ""

    /**
     * Single source of UI truth; every method changes it through update with copy, never by
     * mutating fields.
     */
    private val _state = MutableStateFlow(GameUiState())
    val state: StateFlow<GameUiState> = _state.asStateFlow()

    init {
        // All loading happens in this one coroutine, so the UI sees the GameUiState defaults until
        // the big update below lands.
        viewModelScope.launch {
            // 先迁移，再读配置
            prefs.migrateLadder()
            val sound = prefs.getSound()
            val savedInput = prefs.getInputMode()
            val savedReduce = prefs.getReduceMotion()
            val savedHaptics = prefs.getHaptics()
            val xp = prefs.getXpTotal()
            val loadout = prefs.loadLoadout()
            val bossIndex = prefs.getBossIndex()
            val cleared = prefs.getBossCleared()
            val records = prefs.loadBossRecords(cleared)
            // The area number comes from the current (next-to-fight) boss index, so the stats that
            // get loaded belong to the area the player is in now.
            val areaNo = AreaCatalog.areaNumber(bossIndex)
            val areaStats = prefs.loadAreaStats(areaNo)
            // 彩蛋是否已经领过
            val egg = prefs.isEggUsed()
            // The players are configured before the state is published, so the first sound or
            // vibration already follows the saved setting.
            sfx.setEnabled(sound)
            haptics.setEnabled(savedHaptics)
            // 版本更新奖励：按 versionCode 领取
            val (code, name) = readAppVersion()
            appVersionCode = code
            appVersionName = name
            // The reward size depends on the level before the reward is added, and the displayed
            // Lv in the notice uses that same level.
            val lvBefore = RewardEngine.levelFromXp(xp)
            val reward = UpdateEngine.updateReward(lvBefore)
            val xpAfter = xp + reward.xp
            // These post-reward values are computed up front, but they only reach the state if the
            // claim below succeeds.
            val loadoutAfter = loadout.copy(
                materials = loadout.materials + reward.materials,
                stardust = loadout.stardust + reward.stardust,
            )
            // "老用户"= 这台设备之前就有存档（碰过任何进度）
            val veteran = xp > 0 || lvBefore > 1 || loadout.weaponLevel > 0 ||
                loadout.materials > 0 || loadout.stardust > 0 || cleared > 0
            // The && short-circuits, so no claim is attempted when the version code is unknown
            // (0). Prefs decides whether this code was already claimed and receives the final
            // totals; when it returns false, the pre-reward xp and loadout are kept.
            val claimed = code > 0 && prefs.claimUpdateReward(
                code,
                veteran,
                xpAfter,
                RewardEngine.levelFromXp(xpAfter),
                loadoutAfter,
            )
            val xpNow = if (claimed) xpAfter else xp
            val loadoutNow = if (claimed) loadoutAfter else loadout
            val updateNotice = if (claimed) GameNotice(
                emoji = "🎁",
                title = "更新成功！",
                lines = listOf(
                    "已升级到 v$name",
                    "当前 Lv.${lvBefore}「${RewardEngine.titleFor(lvBefore)}」更新礼包：",
                    "经验 +${reward.xp} · 橙铁 +${reward.materials} · 星尘 +${reward.stardust}",
                    "谢谢你把小橙子更新到最新版！",
                ),
            ) else null
            // An input mode name that is missing or unknown fails valueOf inside runCatching and
            // falls back to KEYPAD.
            _state.update {
                it.copy(
                    soundOn = sound,
                    inputMode = savedInput?.let { m ->
                        runCatching { InputMode.valueOf(m) }.getOrNull()
                    } ?: InputMode.KEYPAD,
                    reduceMotion = savedReduce,
                    hapticsOn = savedHaptics,
                    totalXp = xpNow,
                    levelInfo = RewardEngine.levelInfo(xpNow),
                    loadout = loadoutNow,
                    boss = BossCatalog.of(bossIndex),
                    bossCleared = cleared,
                    bossRecords = records,
                    areaStats = areaStats,
                    notice = updateNotice,
                    eggUsed = egg,
                    appVersionName = appVersionName,
                )
            }
            // 启动后台拉一次更新清单（失败静默，不打扰做题）
            checkForUpdate(manual = false)
        }
    }

    private fun readAppVersion(): Pair<Int, String> {
        // Returns a (versionCode, versionName) pair. Any exception gives (0, ""), and a null
        // versionName becomes "".
        val app = getApplication<Application>()
        return runCatching {
            val info = app.packageManager.getPackageInfo(app.packageName, 0)
            // On API 28 and later, longVersionCode is read and converted to Int; older systems use
            // the deprecated int field.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION") info.versionCode
            }
            code to (info.versionName ?: "")
        }.getOrDefault(0 to "")
    }

    /** 检查是否有新版本。manual = 用户手动点了检查更新。 */
    fun checkForUpdate(manual: Boolean = false) {
        // checkingUpdate is set before the launch and cleared in the result update, so a second
        // call while a check is running does nothing.
        if (_state.value.checkingUpdate) return
        if (appVersionCode <= 0) {
            // 读不到本机版本号：只在手动检查时提示
            if (manual) showNotice(GameNotice("📡", "暂时查不到版本", listOf("读不到本机版本号，稍后再试试吧")))
            return
        }
        _state.update { it.copy(checkingUpdate = true) }
        viewModelScope.launch {
            // This is a suspending network check; its result is one of Available, UpToDate or
            // Failed, handled below.
            val result = UpdateChecker.check(appVersionCode)
            // updateInfo is replaced only when an update is Available, so an UpToDate or Failed
            // result keeps any info that is already shown.
            _state.update { cur ->
                cur.copy(
                    checkingUpdate = false,
                    updateInfo = (result as? UpdateCheckResult.Available)?.info ?: cur.updateInfo,
                    // 只有手动检查才给"已是最新"或"查不到"的回执
                    notice = when {
                        // An automatic check never touches the notice, so starting the app does
                        // not pop up anything unless an update is found.
                        !manual -> cur.notice
                        result is UpdateCheckResult.UpToDate -> GameNotice(
                            emoji = "✅", title = "已是最新版本",
                            lines = listOf("当前版本 v${appVersionName}", "以后有新版本会自动提醒你"),
                        )
                        result is UpdateCheckResult.Failed -> GameNotice(
                            emoji = "📡", title = "暂时查不到更新",
                            lines = listOf("可能是网络不太稳定", "稍后再点一次试试吧"),
                        )
                        else -> cur.notice
                    },
                )
            }
        }
    }

    /**
     * Hides the update prompt until a later check reports Available again.
     */
    fun dismissUpdate() { _state.update { it.copy(updateInfo = null) } }

    fun dismissNotice() { _state.update { it.copy(notice = null) } }

    private fun showNotice(notice: GameNotice) { _state.update { it.copy(notice = notice) } }

    /** 首页戳小橙子的连击计数。1.5 秒内连着戳才算数。 */
    private var mascotTapCount = 0
    /**
     * The time comes from elapsedRealtime, which is monotonic, so a change to the wall clock
     * cannot break or fake a streak.
     */
    private var lastMascotTapAt = 0L

    /**
     * Taps count only on the HOME screen. Example: taps at 0, 1.0, 2.2, 3.5 and 4.9 s are each
     * within 1500 ms of the previous one, so the count reaches 5 and the egg fires. A 1.6 s gap
     * restarts the count at 1.
     */
    fun tapMascot() {
        if (_state.value.screen != Screen.HOME) return
        val now = android.os.SystemClock.elapsedRealtime()
        // 超过 1.5 秒就当没戳过，从头再数
        mascotTapCount = if (mascotTapCount > 0 && now - lastMascotTapAt <= MASCOT_TAP_WINDOW_MS) {
            mascotTapCount + 1
        } else {
            1
        }
        lastMascotTapAt = now
        if (mascotTapCount >= MASCOT_EGG_TAPS) {
            // The count is reset so that another five quick taps fire again; once the egg is used,
            // they only show a joke.
            mascotTapCount = 0
            triggerMascotEgg()
        }
    }

    /** 彩蛋：把经验补到 Lv.5 的累计门槛。只能触发一次。 */
    private fun triggerMascotEgg() {
        val cur = _state.value
        // The egg was already used: the notice shows a random line from EGG_JOKES plus a fixed
        // line, and XP is not changed.
        if (cur.eggUsed) {
            // 用过了——也给个梗反馈一下，不能装没反应
            showNotice(
                GameNotice(
                    "🍊", "小橙子说……",
                    listOf(
                        EGG_JOKES.random(),
                        "陈小宇最牛逼",
                    ),
                ),
            )
            return
        }
        // eggUsed is set in memory right away, before the prefs write finishes, so a fast second
        // streak already takes the joke branch.
        _state.update { it.copy(eggUsed = true) }
        // Level and XP are captured before the coroutine, so the notice reports the values from
        // the moment the egg fired.
        val lvBefore = cur.levelInfo.level
        val xpBefore = cur.totalXp
        viewModelScope.launch {
            // The egg is marked used even when the XP branch below gives nothing, so it is spent
            // either way.
            prefs.markEggUsed()
            // Lv.5 所需的累计经验
            val floor = RewardEngine.cumulativeXp(EGG_LEVEL)
            // Example: if the cumulative XP for level 5 is 300 and the player has 320, only the
            // hug notice appears. With 120, the total is raised to 300.
            if (xpBefore >= floor) {
                // 已经达到或超过 Lv.5：只给提示，不改经验
                _state.update {
                    it.copy(
                        notice = GameNotice(
                            emoji = "🍊",
                            title = "小橙子被你戳晕啦！",
                            lines = listOf(
                                "你现在是 Lv.$lvBefore，已经比 $EGG_LEVEL 级还厉害啦",
                                "彩蛋奖励用不上，但小橙子还是给你一个抱抱",
                                "这个彩蛋只能触发一次，经验要靠自己练哦",
                            ),
                        ),
                    )
                }
                return@launch
            }
            // 把经验总数设为 Lv.5 的门槛
            prefs.setXpTotal(floor, EGG_LEVEL)
            _state.update {
                it.copy(
                    totalXp = floor,
                    levelInfo = RewardEngine.levelInfo(floor),
                    notice = GameNotice(
                        emoji = "🍊",
                        title = "小橙子彩蛋！",
                        lines = listOf(
                            "你连续戳了小橙子 $MASCOT_EGG_TAPS 下！",
                            "它打了个滚，把经验补到了 Lv.$EGG_LEVEL「${RewardEngine.titleFor(EGG_LEVEL)}」",
                            if (lvBefore > 1) "从 Lv.$lvBefore 一口气升上来的！" else "这是隐藏彩蛋，只能领一次哦",
                            "之后要靠自己做题继续长大～",
                        ),
                    ),
                )
            }
        }
    }

    /**
     * canUpgrade guards the whole cost. The cost is paid first with materials (materialUsed), and
     * the rest comes from stardust. Example: cost 10 with materialUsed 6 takes 6 materials and 4
     * stardust.
     */
    fun upgradeWeapon() {
        val lo = _state.value.loadout
        if (!lo.canUpgrade) return
        val after = lo.copy(
            weaponLevel = lo.weaponLevel + 1,
            materials = lo.materials - lo.materialUsed,
            stardust = lo.stardust - (lo.cost - lo.materialUsed),
        )
        sfx.play(Sfx.Sound.FINISH)
        _state.update { it.copy(loadout = after) }
        // Saved after the in-memory update, so a save that fails leaves the UI showing the upgrade
        // anyway.
        viewModelScope.launch { prefs.saveLoadout(after) }
    }

    fun selectType(type: MathType) { _state.update { it.copy(type = type) } }
    fun setCount(count: Int) { _state.update { it.copy(count = count) } }

    /**
     * Works like a set toggle: a table that is present is removed, and one that is missing is
     * added.
     */
    fun toggleTable(n: Int) {
        _state.update { cur ->
            cur.copy(tables = if (n in cur.tables) cur.tables - n else cur.tables + n)
        }
    }

    /**
     * Types without tables get listOf(1) as their only table. Tables are sorted so that
     * QuestionEngine receives them in ascending order, whatever order they were tapped in.
     */
    fun start() {
        val cur = _state.value
        val t = cur.type ?: return
        if (!cur.canStart) return
        val ts = if (t.hasTables) cur.tables.sorted() else listOf(1)
        startPractice(QuestionEngine.build(t, cur.count, ts))
    }

    /** 结算页「再来一组」：还用刚才的套路出一组新题。 */
    fun again() {
        // Unlike start, canStart is not checked; the type, count and tables are reused from the
        // current state.
        val cur = _state.value
        val t = cur.type ?: return
        val ts = if (t.hasTables) cur.tables.sorted() else listOf(1)
        startPractice(QuestionEngine.build(t, cur.count, ts))
    }

    fun challengeBoss() {
        val b = _state.value.boss ?: return
        startBattle(b, replay = false)
    }

    /** 挑战已通关的 Boss（重刷：没奖励，记最快纪录）。 */
    fun replayBoss(index: Int) {
        // Boss indices start at 1, and only bosses already cleared can be replayed. Example:
        // bossCleared = 3 allows 1, 2 and 3, while 4 or 0 is ignored.
        val s = _state.value
        if (index in 1..s.bossCleared) startBattle(BossCatalog.of(index), replay = true)
    }

    fun openCatalog() {
        // Cancelling here stops a pending battle step from switching the screen back after the
        // catalog has opened.
        advanceJob?.cancel()
        _state.update { it.copy(screen = Screen.CATALOG) }
    }

    private fun startBattle(boss: Boss, replay: Boolean) {
        val cur = _state.value
        // 开战前取消残留的自动推进——防上一场的延时把新战斗切走
        advanceJob?.cancel()
        // The record for this boss, if any, is shown in the battle as the first-clear and best
        // round counts.
        val record = cur.bossRecords[boss.index]
        // 登场剧情只放一次：本次运行还没给这个 boss 放过才放（重刷跳过）
        val showIntro = !replay && introShownForIndex != boss.index
        if (showIntro) introShownForIndex = boss.index
        // Both player HP arguments are seeded from cur.maxHp and the boss HP from boss.maxHp, so
        // every fight starts at full health.
        val battle = BattleState(
            boss,
            cur.maxHp,
            cur.maxHp,
            boss.maxHp,
            powerArea = cur.powerArea,
            isReplay = replay,
            recordFirst = record?.firstRounds,
            recordBest = record?.bestRounds,
            showIntro = showIntro,
        )
        _state.update { it.copy(screen = Screen.BATTLE, battle = battle) }
    }

    /** 每点一次出一击：玩家出手，Boss 没倒就反击。 */
    fun attackOnce() {
        // Returns early when there is no battle or canAct is false, which blocks taps while a
        // phase is still animating.
        val cur = _state.value
        val battle = cur.battle ?: return
        if (!battle.canAct) return
        // Random.nextInt(100) gives 0 to 99, so values 0 to 4 are a crit, a 5% chance.
        val crit = Random.nextInt(100) < BattleSim.CRIT_PERCENT
        val dealt = if (crit) BattleSim.critDamage(cur.attack) else cur.attack
        val bossHitTaken = battle.boss.attack
        val round = battle.round + 1

        // The whole round runs as advanceJob, so leaveBattle or a new startBattle can cancel it
        // part-way through.
        advanceJob = viewModelScope.launch {
            // 1. 记下回合数，进入玩家蓄力
            _state.update { it.copy(battle = it.battle?.copy(round = round, phase = BattlePhase.PLAYER_WINDUP)) }
            sfx.play(Sfx.Sound.SWING)   // 挥出去的"嗖"
            haptics.tap()
            delay(PLAYER_WINDUP_MS)

            // 命中：Boss 扣血，同时显示伤害数字
            val bossHpAfter = (battle.bossHp - dealt).coerceAtLeast(0)
            val killed = bossHpAfter <= 0
            _state.update { s ->
                val b = s.battle ?: return@update s
                s.copy(battle = b.copy(
                    bossHp = bossHpAfter,
                    phase = BattlePhase.PLAYER_HIT,
                    playerHitKey = b.playerHitKey + 1,
                    playerHit = dealt,
                    lastCrit = crit,
                ))
            }
            sfx.play(if (killed) Sfx.Sound.KILL else if (crit) Sfx.Sound.CRIT else Sfx.Sound.HIT)
            if (killed) haptics.win() else if (crit) haptics.crit() else haptics.hit()
            // The wait is longer on a crit so its bigger hit animation can finish before the next
            // phase.
            delay(if (crit) PLAYER_CRIT_HIT_MS else PLAYER_HIT_MS)   // 等命中动画播完

            // A killed boss ends the round at once, and the player takes no damage in it.
            if (killed) {
                finishBattle(won = true)
                return@launch
            }

            // 2. Boss 没倒：蓄力后反击扣血
            _state.update { it.copy(battle = it.battle?.copy(phase = BattlePhase.BOSS_WINDUP)) }
            delay(BOSS_WINDUP_MS)
            // Example: playerHp 20 and a boss attack of 8 leaves 12; with 5 HP left the result
            // clamps to 0 and the battle is lost.
            val playerHpAfter = (battle.playerHp - bossHitTaken).coerceAtLeast(0)
            _state.update { s ->
                val b = s.battle ?: return@update s
                s.copy(battle = b.copy(
                    playerHp = playerHpAfter,
                    phase = BattlePhase.BOSS_HIT,
                    bossHitKey = b.bossHitKey + 1,
                    bossHit = bossHitTaken,
                ))
            }
            sfx.play(Sfx.Sound.HURT)
            haptics.hurt()
            delay(BOSS_HIT_MS)

            if (playerHpAfter <= 0) {
                finishBattle(won = false)
            } else {
                // Warns when the HP left covers at most one more hit. Example: 6 HP against an
                // attack of 8 triggers an extra danger vibration shortly after.
                if (playerHpAfter <= bossHitTaken) {
                    // 血量只够再挨一击：补一次警示震动
                    viewModelScope.launch { delayedDanger() }
                }
                // 3. 回到 READY，等待下一次攻击
                _state.update { it.copy(battle = it.battle?.copy(phase = BattlePhase.READY)) }
            }
        }
    }

    private fun finishBattle(won: Boolean) {
        // The battle is read again after the round's delays, and its phase is set to WON or LOST
        // before any reward or record logic.
        val cur = _state.value
        val battle = cur.battle ?: return
        val boss = battle.boss
        _state.update { it.copy(battle = battle.copy(phase = if (won) BattlePhase.WON else BattlePhase.LOST)) }

        // 重刷：只记最快纪录，不掉落、不推进（赢了放彩带，输了静默）
        if (battle.isReplay) {
            if (won) {
                sfx.play(Sfx.Sound.FINISH)
                val old = cur.bossRecords[boss.index]
                // The first-clear round count is kept once set, and the best is the minimum.
                // Example: old best 7, this win in 5 rounds, new best 5.
                val record = BossRecord(
                    old?.firstRounds ?: battle.round,
                    minOf(old?.bestRounds ?: battle.round, battle.round),
                )
                _state.update {
                    it.copy(
                        bossRecords = it.bossRecords + (boss.index to record),
                        confettiKey = it.confettiKey + 1,
                    )
                }
                viewModelScope.launch { prefs.recordBossWin(boss.index, battle.round) }
            }
            return
        }

        // 版图累计值从当前状态起算（换区清账：旧区战绩不带进新区统计）
        val area = AreaCatalog.areaNumber(boss.index)
        val prev = cur.areaStats.takeIf { it.area == area } ?: AreaStats(area, 0, 0, 0)

        if (!won) {
            // 失败：不扣东西，只累计本区的回合数和阵亡次数
            _state.update { it.copy(areaStats = prev.copy(rounds = prev.rounds + battle.round, deaths = prev.deaths + 1)) }
            // The true flag records a death, and 0 iron is gained; the in-memory copy above adds
            // the same round count and one death.
            viewModelScope.launch { prefs.recordAreaBattle(area, battle.round, true, 0) }
            return
        }
        sfx.play(Sfx.Sound.LOOT)
        // 击败掉落：末王 20 橙铁 + 5 星尘，其余 5 橙铁 + 1 星尘
        val ironBonus = if (boss.isFinal) BossCatalog.FINAL_WIN_MATERIALS else BossCatalog.WIN_MATERIALS
        val dustBonus = if (boss.isFinal) BossCatalog.FINAL_WIN_STARDUST else BossCatalog.WIN_STARDUST
        val old = cur.bossRecords[boss.index]
        val firstRounds = old?.firstRounds ?: battle.round
        val bestRounds = minOf(old?.bestRounds ?: battle.round, battle.round)
        val record = BossRecord(firstRounds, bestRounds)
        val after = cur.loadout.copy(
            materials = cur.loadout.materials + ironBonus,
            stardust = cur.loadout.stardust + dustBonus,
        )
        // The next boss is the following index, while bossCleared counts the bosses beaten; both
        // go up by one.
        val newIndex = boss.index + 1
        val newCleared = cur.bossCleared + 1
        // A win adds rounds and iron to the area stats; deaths stay the same.
        val finalStats = prev.copy(
            rounds = prev.rounds + battle.round,
            iron = prev.iron + ironBonus,
        )
        _state.update {
            it.copy(
                loadout = after, boss = BossCatalog.of(newIndex), bossCleared = newCleared,
                bossRecords = it.bossRecords + (boss.index to record),
                confettiKey = it.confettiKey + 1,
                areaStats = finalStats,
            )
        }
        // The four saves run one after another in a single coroutine, after the UI has already
        // moved on.
        viewModelScope.launch {
            prefs.saveLoadout(after)
            prefs.commitBoss(newIndex, newCleared)
            prefs.recordBossWin(boss.index, battle.round)
            prefs.recordAreaBattle(area, battle.round, false, ironBonus)
        }
    }

    /** 离开战斗：重刷回图鉴，否则回首页。 */
    fun leaveBattle() {
        advanceJob?.cancel()
        // Read before battle is set to null, because the destination screen depends on whether
        // this was a replay.
        val fromReplay = _state.value.battle?.isReplay == true
        _state.update {
            it.copy(screen = if (fromReplay) Screen.CATALOG else Screen.HOME, battle = null)
        }
    }

    /** 把刚答错的题重练一遍。 */
    fun retryWrong() {
        // Uses the wrong answers from the last set; each is rebuilt as a Question from its text
        // and correct answer, without the answer that was given.
        val items = _state.value.wrong
        if (items.isEmpty()) return
        val qs = items.map { Question(it.text, it.answer) }
        // The wrongRetryBatch flag carries into the settlement, which then skips combo, best and
        // first-practice-today credit.
        startPractice(qs, wrongRetryBatch = true)
    }

    fun goHome() {
        advanceJob?.cancel()   // 取消待触发的 nextQuestion，离开后不许它跳回练习
        timerJob?.cancel()
        // A snapshot is taken before the reset below, because the early settlement needs the
        // counters, questions, type and loadout of the set that was left.
        val cur = _state.value
        // 练习中途离开、已经答过题且还没结算过：按已答部分结算
        val earlyExit = cur.screen == Screen.PRACTICE &&
            !sessionSettled && cur.correct + cur.wrong.size > 0 && cur.questions.isNotEmpty()
        // The flag is set before the coroutine, so a finish that lands later sees sessionSettled
        // and does not pay out again.
        if (earlyExit) sessionSettled = true
        _state.update {
            it.copy(
                screen = Screen.HOME, questions = emptyList(), index = 0, input = "",
                locked = false, feedback = null, result = null,
                combo = 0, maxCombo = 0, xpPopKey = 0, xpPopAmount = 0,
                settlement = null, sessionDrops = 0, battle = null,
            )
        }
        if (earlyExit) {
            // Example: 4 of 10 answered gives partial = true with n = 4. If all 10 were answered
            // and only the auto-advance was pending, partial is false.
            val done = cur.correct + cur.wrong.size
            viewModelScope.launch {
                // partial：还有题没答
                settlePractice(cur, partial = done < cur.questions.size, toResult = false)
            }
        }
    }

    private fun startPractice(questions: List<Question>, wrongRetryBatch: Boolean = false) {
        // Cancels a pending nextQuestion or battle step from the previous flow, and re-arms
        // settlement for the new set.
        advanceJob?.cancel()
        sessionSettled = false
        _state.update {
            it.copy(
                screen = Screen.PRACTICE, questions = questions, index = 0,
                correct = 0, elapsedSec = 0L, input = "", feedback = null,
                locked = false, wrong = emptyList(), combo = 0, maxCombo = 0,
                xpPopKey = 0, xpPopAmount = 0, sessionDrops = 0,
                result = null, settlement = null,
                isWrongRetry = wrongRetryBatch,   // 是否错题重练
            )
        }
        // Restarting the timer also resets its starting time, so elapsedSec counts from this set.
        startTimer()
    }

    fun appendDigit(digit: String) {
        val cur = _state.value
        if (cur.screen != Screen.PRACTICE || cur.locked) return
        // Input is capped at three digits; further taps are ignored without a click sound.
        if (cur.input.length >= 3) return
        sfx.play(Sfx.Sound.CLICK)
        // Only a HINT feedback is cleared when typing; an OK or BAD message stays until the next
        // question resets it.
        _state.update { it.copy(input = it.input + digit, feedback = if (it.feedback?.kind == FeedbackKind.HINT) null else it.feedback) }
    }

    fun backspace() {
        val cur = _state.value
        if (cur.screen != Screen.PRACTICE || cur.locked) return
        sfx.play(Sfx.Sound.CLICK)
        _state.update { it.copy(input = it.input.dropLast(1), feedback = if (it.feedback?.kind == FeedbackKind.HINT) null else it.feedback) }
    }

    fun clearInput() {
        val cur = _state.value
        if (cur.screen != Screen.PRACTICE || cur.locked) return
        sfx.play(Sfx.Sound.CLICK)
        _state.update { it.copy(input = "", feedback = if (it.feedback?.kind == FeedbackKind.HINT) null else it.feedback) }
    }

    fun submit() {
        val cur = _state.value
        if (cur.screen != Screen.PRACTICE || cur.locked) return
        // An empty answer only shows a hint; the question stays unlocked and unscored.
        if (cur.input.isEmpty()) {
            _state.update { it.copy(feedback = Feedback("🤔 先填上答案再点确定哦", FeedbackKind.HINT)) }
            return
        }
        val q = cur.current ?: return
        // Input that does not parse as a number is ignored without feedback.
        val given = cur.input.toIntOrNull() ?: return
        val ok = given == q.answer
        if (ok) {
            sfx.play(Sfx.Sound.CORRECT)
            _state.update {
                // 按题型的掉落间隔累计进度，攒满就掉橙铁
                val t = it.type
                var drops = 0
                var afterDrop = it.loadout
                if (t != null) {
                    val interval = LoadoutEngine.dropInterval(t)
                    val res = LoadoutEngine.accumulate(afterDrop.progress, interval)
                    drops = res.dropped
                    afterDrop = afterDrop.copy(
                        materials = afterDrop.materials + res.dropped,
                        progress = res.progress,
                    )
                }
                val combo = it.combo + 1
                it.copy(
                    locked = true, correct = it.correct + 1,
                    feedback = Feedback("${PRAISE_EMOJI.random()} ${PRAISE_WORDS.random()}", FeedbackKind.OK),
                    confettiKey = it.confettiKey + 1,
                    combo = combo, maxCombo = maxOf(it.maxCombo, combo),
                    xpPopKey = if (it.isWrongRetry) it.xpPopKey else it.xpPopKey + 1,
                    xpPopAmount = if (it.isWrongRetry) 0 else t?.let(RewardEngine::xpPerCorrect) ?: RewardEngine.XP_PER_CORRECT,
                    loadout = afterDrop, sessionDrops = it.sessionDrops + drops,
                )
            }
            // The question stays locked for 950 ms so the praise can be seen; a wrong answer waits
            // longer (1600 ms) so the correct answer can be read.
            advanceJob = viewModelScope.launch { delay(950); nextQuestion() }
        } else {
            sfx.play(Sfx.Sound.WRONG)
            _state.update {
                it.copy(
                    locked = true,
                    wrong = it.wrong + WrongItem(q.text, q.answer, cur.input),
                    feedback = Feedback("😅 正确答案是 ${q.answer}", FeedbackKind.BAD),
                    xpPopKey = if (it.isWrongRetry) it.xpPopKey else it.xpPopKey + 1,
                    xpPopAmount = if (it.isWrongRetry) 0 else RewardEngine.XP_PER_WRONG, combo = 0,
                )
            }
            advanceJob = viewModelScope.launch { delay(1600); nextQuestion() }
        }
    }

    private fun nextQuestion() {
        val cur = _state.value
        // If the player has already left practice, the delayed call does nothing.
        if (cur.screen != Screen.PRACTICE) return
        val nextIndex = cur.index + 1
        // After the last question the set goes to finish instead of moving past the end.
        if (nextIndex >= cur.questions.size) { finish(); return }
        _state.update { it.copy(index = nextIndex, input = "", feedback = null, locked = false) }
    }

    private fun finish() {
        timerJob?.cancel()
        val cur = _state.value
        // Returns without settling when not on practice, when there are no questions, or when
        // goHome already settled this set.
        if (cur.screen != Screen.PRACTICE || cur.questions.isEmpty() || sessionSettled) return
        sessionSettled = true
        viewModelScope.launch { settlePractice(cur, partial = false, toResult = true) }
    }

    /**
     * 一组练习的结算（正常做完 / 中途退出共用）。
     * partial=中途退出：按已答题数结算，不刷最佳，不算今日首练。
     * toResult=true：进结算页放战报；false：不进结算页，只弹一条告示。
     */
    private suspend fun settlePractice(cur: GameUiState, partial: Boolean, toResult: Boolean) {
        // Nothing is settled without a type, or when no question was counted (n is 0).
        val t = cur.type ?: return
        val done = cur.correct + cur.wrong.size
        // A partial set is scored on the questions answered, and a full set on all of them.
        // Example: 3 right out of 5 answered in a set of 10 gives n = 5 and ratio 0.6.
        val n = if (partial) done else cur.questions.size
        if (n <= 0) return
        val ratio = cur.correct.toDouble() / n
        // The ISO date string (yyyy-MM-dd) is the key for the day's records and for the daily
        // retry bonus.
        val today = LocalDate.now().toString()
        val day = prefs.loadDay(today)
        // 错题重练：不计连击、不算今日首练、不刷最佳
        val retry = cur.isWrongRetry
        // 错题重练整组完成：按日领取订正奖励
        val retryBonus = retry && !partial && prefs.claimWrongRetryBonus(today)
        // 本类最佳：重练和中途退出都不刷新
        val best = prefs.getBest(t.id)
        // The best for this type is read before any update; a retry or partial set can never set a
        // new best.
        val newBest = !retry && !partial && Scoring.isNewBest(cur.correct, n, best.first, best.second)
        // XP is read from prefs rather than from the state, so the settlement starts from the
        // saved total.
        val xpBefore = prefs.getXpTotal()
        var st = RewardEngine.settle(
            correct = cur.correct,
            total = n,
            maxCombo = if (retry) 0 else cur.maxCombo,
            firstOfDay = !retry && !partial && day.sessions == 0,
            newBest = newBest,
            wrongRetry = retry,
            wrongRetryRewarded = retryBonus,
            type = t,
            partial = partial,
            totalXpBefore = xpBefore,
        )
        // The material gains in the settlement are replaced by a single iron entry equal to the
        // drops collected during this set.
        if (cur.sessionDrops > 0) {
            st = st.copy(materials = listOf(MaterialGain(Weapon.MATERIAL_NAME, Weapon.MATERIAL_EMOJI, cur.sessionDrops)))
        }
        // 更新最佳
        if (newBest) prefs.setBest(t.id, cur.correct, n)
        // 提交：经验/等级/日任务
        prefs.commitSession(today, st.awardedXp, st.totalXpAfter, st.levelAfter, !partial && !retry)
        // 本组掉落的材料保存下来
        prefs.saveLoadout(cur.loadout)

        if (!toResult) {
            val notice = exitNotice(cur, n, partial, st)
            _state.update {
                // When exitNotice returns null, any notice already showing is kept.
                it.copy(totalXp = st.totalXpAfter, levelInfo = st.levelInfoAfter, loadout = cur.loadout,
                    notice = notice ?: it.notice)
            }
            return
        }
        val stars = Scoring.stars(ratio)
        // The label shows the best read before this set (the setBest above happened after it was
        // read). It only appears when a best existed and this is not a retry.
        val newBestLabel = if (!retry && best.second > 0) {
            " · 🏅 本类最佳 ${best.first}/${best.second}"
        } else ""
        // A big moment is 80% or more correct, or a level-up; it plays the finish sound and, on
        // the result screen, fires confetti.
        val bigMoment = ratio >= 0.8 || st.leveledUp
        if (bigMoment) sfx.play(Sfx.Sound.FINISH)
        _state.update {
            // 只有仍停在练习页时才切到结算页
            val onPractice = it.screen == Screen.PRACTICE
            it.copy(
                screen = if (onPractice) Screen.RESULT else it.screen,
                locked = false,
                feedback = if (onPractice) null else it.feedback,
                result = if (onPractice) ResultData(Scoring.title(ratio), stars, cur.correct, n, cur.elapsedSec, newBestLabel, cur.wrong, bigMoment) else it.result,
                confettiKey = if (onPractice && bigMoment) it.confettiKey + 1 else it.confettiKey,
                totalXp = st.totalXpAfter,
                levelInfo = st.levelInfoAfter,
                combo = 0,
                settlement = if (onPractice) st else it.settlement,
                loadout = cur.loadout,
            )
        }
    }

    /** 离开练习时的告示：有收获就列出来；没有收获时只给中途退出的错题重练一句提示，否则为空。 */
    private fun exitNotice(cur: GameUiState, n: Int, partial: Boolean, st: Settlement): GameNotice? {
        val drops = cur.sessionDrops
        // When there was no XP, no drop and no level-up, only a partial retry gets a message;
        // anything else returns null.
        if (st.awardedXp == 0 && drops == 0 && !st.leveledUp) {
            if (cur.isWrongRetry && partial) return GameNotice(
                emoji = "📝", title = "错题重练先到这里",
                lines = listOf("重练要整组完成才发订正奖励", "已经答过的题都记下来啦"),
            )
            return null
        }
        val lines = buildList {
            // A partial set reports answered out of total and the right/wrong split; a full set
            // reports correct out of n.
            add(if (partial) "这次做了 ${cur.correct + cur.wrong.size}/${cur.questions.size} 题：答对 ${cur.correct} 题 · 答错 ${cur.wrong.size} 题"
                else "整组完成：答对 ${cur.correct}/$n 题")
            add("经验 +${st.awardedXp}")
            if (drops > 0) add("橙铁 +$drops（已保存）")
            if (st.leveledUp) add("升到 Lv.${st.levelAfter}「${RewardEngine.titleFor(st.levelAfter)}」")
            // Reminds the player which bonuses (accuracy, first practice today, best) only a full
            // set can earn.
            if (partial) add("答完整组还能拿正确率、今日首练和刷新最佳奖励")
        }
        return GameNotice("🧾", if (partial) "练习先到这里" else "练习完成", lines)
    }

    fun toggleSound() {
        val next = !_state.value.soundOn
        // The player is enabled before the click, so turning sound on plays a confirming click and
        // turning it off stays silent.
        sfx.setEnabled(next)
        if (next) sfx.play(Sfx.Sound.CLICK)
        _state.update { it.copy(soundOn = next) }
        viewModelScope.launch { prefs.setSound(next) }
    }

    fun toggleInputMode() {
        // Flips between the two input modes; the enum name is saved and parsed back with valueOf
        // at startup.
        val next = if (_state.value.inputMode == InputMode.KEYPAD) InputMode.KEYBOARD else InputMode.KEYPAD
        _state.update { it.copy(inputMode = next) }
        viewModelScope.launch { prefs.setInputMode(next.name) }
    }

    /** 切换「减少动画」并保存。 */
    fun toggleReduceMotion() {
        val next = !_state.value.reduceMotion
        _state.update { it.copy(reduceMotion = next) }
        viewModelScope.launch { prefs.setReduceMotion(next) }
    }

    /** 切换震动反馈并保存；打开时先震一下。 */
    fun toggleHaptics() {
        val next = !_state.value.hapticsOn
        // Haptics is enabled before the tap, so only turning it on vibrates.
        haptics.setEnabled(next)
        if (next) haptics.tap()
        _state.update { it.copy(hapticsOn = next) }
        viewModelScope.launch { prefs.setHaptics(next) }
    }

    /** 系统键盘输入：只收数字、最多 3 位。 */
    fun onKeyboardInput(text: String) {
        // Non-digit characters are dropped and the rest is cut to three, replacing the whole
        // input. Example: "1a23 4" becomes "123".
        val digits = text.filter { it.isDigit() }.take(3)
        _state.update {
            it.copy(input = digits, feedback = if (it.feedback?.kind == FeedbackKind.HINT) null else it.feedback)
        }
    }

    private fun startTimer() {
        // Any running timer is cancelled first, so only one loop writes elapsedSec.
        timerJob?.cancel()
        val start = android.os.SystemClock.elapsedRealtime()
        timerJob = viewModelScope.launch {
            while (isActive) {
                // Seconds come from the monotonic clock using integer division (2999 ms reads as
                // 2). Polling every 250 ms keeps the display at most about a quarter second
                // behind.
                _state.update { it.copy(elapsedSec = (android.os.SystemClock.elapsedRealtime() - start) / 1000) }
                delay(250L)
            }
        }
    }

    /**
     * Cancels both jobs so no timer or delayed step writes to the state of a cleared ViewModel.
     */
    override fun onCleared() { super.onCleared(); timerJob?.cancel(); advanceJob?.cancel() }

    private companion object {
        /**
         * Each correct answer picks one emoji and one word at random from these lists for the
         * feedback line.
         */
        val PRAISE_WORDS = listOf("太棒了！", "真厉害！", "答对啦！", "好聪明！", "完美！", "真不错！", "太强了！")
        val PRAISE_EMOJI = listOf("🎉", "⭐", "🌟", "💖", "🌈")
        val EGG_JOKES = listOf(
            "别戳啦，再戳小橙子要变成橙汁了！",
            "彩蛋只有一次，剩下的经验要靠自己做题哦",
            "小橙子：你手速这么快，去做两道题试试？",
            "小橙子转了个圈：奖励已经领过啦～",
            "再戳也不会掉经验，但会掉一片叶子",
        )

        /** 彩蛋补到的等级 */
        const val EGG_LEVEL = 5
        /** 连戳多少下触发彩蛋 */
        const val MASCOT_EGG_TAPS = 5
        /** 连续戳击的时间窗（超过就当没戳过） */
        const val MASCOT_TAP_WINDOW_MS = 1500L

        // ── 对战动画节拍 ──
        /** 玩家蓄力 → 出手 */
        const val PLAYER_WINDUP_MS = 90L
        /** 命中停顿：暴击比普通攻击停得更久 */
        const val PLAYER_HIT_MS = 250L
        /**
         * One full non-crit round takes 90 + 250 + 90 + 240 = 670 ms of delays, and a crit round
         * takes 90 + 420 + 90 + 240 = 840 ms.
         */
        const val PLAYER_CRIT_HIT_MS = 420L
        /** Boss 蓄力 → 出招 */
        const val BOSS_WINDUP_MS = 90L
        /** Boss 出招命中后的停顿 */
        const val BOSS_HIT_MS = 240L
    }
}
