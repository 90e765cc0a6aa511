/*
 * Compose design-time previews that render the home, battle, practice and result screens inside
 * KidsMathTheme from hand-built GameUiState values. Every screen callback is an empty lambda, so
 * taps in the preview do nothing. The battle and result previews wrap their screen in a full-size
 * Box painted with AppBackground, while the home and practice previews draw the screen directly.
 * The level and settlement figures come from RewardEngine calls rather than literals, so they
 * follow whatever that engine computes.
 */
package com.wj.kidsmath.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.wj.kidsmath.BattleState
import com.wj.kidsmath.GameUiState
import com.wj.kidsmath.ResultData
import com.wj.kidsmath.Screen
import com.wj.kidsmath.engine.BossCatalog
import com.wj.kidsmath.engine.Loadout
import com.wj.kidsmath.engine.MaterialGain
import com.wj.kidsmath.engine.MathType
import com.wj.kidsmath.engine.RewardEngine
import com.wj.kidsmath.engine.WrongItem

/**
 * Shared by both battle previews, so the two boss fights show the same loadout.
 */
private val demoLoadout = Loadout(weaponLevel = 3, materials = 7, progress = 1, stardust = 2)

// ===== 首页（手机 / 平板 × 浅色）=====
@Preview(name = "🏠 首页 · 手机", showBackground = true, showSystemUi = true,
    widthDp = 392, heightDp = 850)
@Composable
fun HomePreview() = KidsMathTheme { HomeScreen(GameUiState(screen = Screen.HOME), {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}) }

@Preview(name = "🏠 首页 · 平板", showBackground = true, showSystemUi = true,
    device = "spec:width=673dp,height=841dp,dpi=213")
@Composable
fun HomeTabletPreview() = KidsMathTheme { HomeScreen(GameUiState(screen = Screen.HOME), {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}) }

// ===== 战斗 =====
@Preview(name = "⚔️ 战斗 · boss1 黍怪", showBackground = true, showSystemUi = true,
    widthDp = 392, heightDp = 850)
@Composable
fun BattlePreview() {
    // The boss comes from the catalog by index, so the preview tracks any change to that catalog
    // entry.
    val b = BossCatalog.of(3)
    KidsMathTheme {
        Box(Modifier.fillMaxSize().background(AppBackground)) {
            BattleScreen(GameUiState(
                screen = Screen.BATTLE,
                totalXp = 1100, levelInfo = RewardEngine.levelInfo(1100),
                boss = b, loadout = demoLoadout,
                battle = BattleState(b, 120, 88, 96, round = 4)), {}, {}
            )
        }
    }
}

@Preview(name = "🐉 决战 · 虚空守卫（二阶段）", showBackground = true, showSystemUi = true,
    widthDp = 392, heightDp = 850)
@Composable
fun FinalBossBattlePreview() {
    val b = BossCatalog.of(11)
    KidsMathTheme {
        Box(Modifier.fillMaxSize().background(AppBackground)) {
            BattleScreen(GameUiState(
                screen = Screen.BATTLE,
                totalXp = 1100, levelInfo = RewardEngine.levelInfo(1100),
                boss = b, loadout = demoLoadout,
                battle = BattleState(b, 120, 74, b.maxHp / 3, round = 6)), {}, {}
            )
        }
    }
}

// ===== 专项练习 =====
@Preview(name = "✏️ 专项 · 分薄煎饼 · 手机", showBackground = true, showSystemUi = true,
    widthDp = 392, heightDp = 850)
@Composable
fun PracticePhonePreview() = KidsMathTheme {
    PracticeScreen(GameUiState(screen = Screen.PRACTICE, type = MathType.ADD20), false, {}, {}, {}, {}, {}, {}, {}, {})
}

@Preview(name = "✏️ 专项 · 平板", showBackground = true, showSystemUi = true,
    device = "spec:width=673dp,height=841dp,dpi=213")
@Composable
fun PracticeTabletPreview() = KidsMathTheme {
    PracticeScreen(GameUiState(screen = Screen.PRACTICE, type = MathType.ADD20), true, {}, {}, {}, {}, {}, {}, {}, {})
}

// ===== 结算页（掉落材料） =====
@Preview(name = "📊 结算 · 练习", showBackground = true, showSystemUi = true,
    widthDp = 392, heightDp = 850)
@Composable
fun ResultPreview() {
    // The settlement is computed by the engine, then copy swaps in one sample material gain so the
    // drop list has an entry to draw.
    val s = RewardEngine.settle(
        correct = 9, total = 10, maxCombo = 7, firstOfDay = true,
        newBest = true,
        type = MathType.ADD20,
        totalXpBefore = 700,
    ).copy(materials = listOf(MaterialGain("蓝晶", "🔷", 2)))
    KidsMathTheme {
        Box(Modifier.fillMaxSize().background(AppBackground)) {
            ResultScreen(
                GameUiState(
                    screen = Screen.RESULT, type = MathType.ADD20,
                    result = ResultData("🌟 真棒！", "⭐⭐", 9, 10, 83,
                        " · 🏅 本类最佳 8/10", listOf(WrongItem("45 - 17", 28, "32")), true),
                    totalXp = s.totalXpAfter, levelInfo = s.levelInfoAfter,
                    settlement = s
                ), {}, {}, {}
            )
        }
    }
}
