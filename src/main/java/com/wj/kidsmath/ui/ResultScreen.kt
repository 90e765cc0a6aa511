/*
 * Renders the end-of-round screen from a GameUiState: the round result fills a summary card, an
 * optional settlement adds the XP breakdown and level progress, and three callbacks from the
 * caller receive the button taps. ResultScreen stacks the summary card, the level-up banner and
 * SettlementCard when present, then the ResultButton rows, and WrongRow draws each missed question
 * inside the card. The whole screen depends on state.result being set, while state.settlement only
 * adds or removes the middle section. Confetti is laid over everything inside the outer Box.
 */
package com.wj.kidsmath.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.wj.kidsmath.GameUiState
import com.wj.kidsmath.engine.Scoring
import com.wj.kidsmath.engine.Settlement
import com.wj.kidsmath.engine.WrongItem

/**
 * 结算页 —— 居中卡片：吉祥物 + 评价 + 星级 + 正确题数 + 用时 + 答错列表，下方是本局收获与重练/再来/回首页按钮。
 * 需要庆祝时叠加彩蛋粒子。
 */
@Composable
fun ResultScreen(
    state: GameUiState,
    onRetryWrong: () -> Unit,
    onAgain: () -> Unit,
    onHome: () -> Unit,
) {
    // Early return: while result is null the composable emits nothing, not even the outer Box, so
    // the screen stays blank until a result exists.
    val r = state.result ?: return
    Box(Modifier.fillMaxSize()) {
        // Insets are taken only from the bottom edge so the last button clears the system bar. The
        // padding is applied after verticalScroll, so it sits inside the scrolling content and
        // scrolls with it.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom))
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Clipping comes before background so the white fill gets the rounded corners, and the
            // border reuses the same 26dp shape so its outline matches the clip.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(26.dp))
                    .background(CardWhite)
                    .border(2.dp, Ink.copy(alpha = 0.08f), RoundedCornerShape(26.dp))
                    .padding(horizontal = 20.dp, vertical = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Mascot(size = 68.dp)
                Spacer(Modifier.height(4.dp))
                Text(
                    r.title, fontSize = 25.sp, fontWeight = FontWeight.ExtraBold,
                    color = Ink, textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(6.dp))
                Text(r.stars, fontSize = 30.sp)
                Spacer(Modifier.height(4.dp))
                // Shows the raw counts, for example 8 correct of 10 questions reads "8 / 10".
                Text(
                    "${r.correct} / ${r.total}",
                    fontSize = 46.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFFF46B3F)
                )
                Spacer(Modifier.height(6.dp))
                // bestText is appended with no separator, so any leading space or punctuation has
                // to come from bestText itself.
                Text(
                    "⏱ 用时 ${Scoring.formatTime(r.elapsedSec)}${r.bestText}",
                    fontSize = 14.sp, color = InkSoft, textAlign = TextAlign.Center
                )

                // The missed-question list appears only when at least one answer was wrong. The
                // same check guards the retry button below, so that button never shows when there
                // is nothing to retry.
                if (r.wrong.isNotEmpty()) {
                    Spacer(Modifier.height(18.dp))
                    Text(
                        "📝 答错的 ${r.wrong.size} 题", Modifier.fillMaxWidth(),
                        fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Ink
                    )
                    Spacer(Modifier.height(8.dp))
                    Column(
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        for (w in r.wrong) WrongRow(w)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            // Settlement is optional. When it is null, the banner, the card and their spacers are
            // all skipped, and the buttons follow right after the 16dp gap.
            state.settlement?.let { settlement ->
                if (settlement.leveledUp) {
                    LevelUpBanner(settlement)
                    Spacer(Modifier.height(12.dp))
                }
                SettlementCard(settlement)
                Spacer(Modifier.height(16.dp))
            }

            if (r.wrong.isNotEmpty()) {
                ResultButton("📝 错题重练", listOf(Color(0xFF69D9A5), Color(0xFF3CB37D)), onRetryWrong)
                Spacer(Modifier.height(10.dp))
            }
            ResultButton("🔁 再来一组", listOf(Color(0xFFFF8A5C), Color(0xFFF46B3F)), onAgain)
            Spacer(Modifier.height(10.dp))
            ResultButton(
                "🏠 返回选题", listOf(Color.White, Color.White), onHome,
                textColor = Ink, outlined = true
            )
        }
        // Confetti is the Box's last child, so it draws above the scrolling column and covers the
        // full screen. Its key comes from state, so the caller controls it rather than this
        // screen.
        if (r.celebrate) {
            Confetti(trigger = state.confettiKey, modifier = Modifier.fillMaxSize(), big = true)
        }
    }
}

/**
 * Shows what the round earned. The header and the total show awardedXp, the middle rows list each
 * settlement line, an optional materials strip follows, and the footer shows level progress taken
 * from levelInfoAfter.
 */
@Composable
private fun SettlementCard(settlement: Settlement) {
    // levelInfoAfter is the level state after this round's XP is applied, so the bar and the
    // remaining count already include the gain.
    val level = settlement.levelInfoAfter
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(CardWhite)
            .border(2.dp, Ink.copy(alpha = 0.08f), RoundedCornerShape(22.dp))
            .padding(16.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("🧾 本局收获", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Ink)
                Text(
                    if (settlement.wrongRetry) "订正也记在成长里啦" else "经验都记在小本本上啦",
                    fontSize = 11.sp, color = InkSoft
                )
            }
            // "Claimed" is shown only for a wrong-answer retry that awarded 0 XP. A normal round
            // with 0 XP shows "+0" instead. The total row repeats this exact condition, so both
            // places must change together.
            val alreadyClaimed = settlement.wrongRetry && settlement.awardedXp == 0
            Text(
                if (alreadyClaimed) "已领" else "+${settlement.awardedXp}",
                fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFFF46B3F)
            )
        }
        Spacer(Modifier.height(10.dp))
        for (line in settlement.lines) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(line.label, fontSize = 13.sp, color = InkSoft)
                // Per-line text ignores wrongRetry: any line with xp of 0 or below reads "已领", so
                // a normal round can show "已领" on a line while its header shows a number.
                Text(if (line.xp > 0) "+${line.xp}" else "已领", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Ink)
            }
        }
        Spacer(Modifier.height(8.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(Ink.copy(alpha = 0.1f)))
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Text("合计", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Ink)
            val alreadyClaimed = settlement.wrongRetry && settlement.awardedXp == 0
            Text(
                if (alreadyClaimed) "今天已领过" else "+${settlement.awardedXp} XP",
                fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFFF46B3F)
            )
        }

        // The strip appears only when the round produced materials. The weighted spacer pushes
        // every gain to the right edge, each rendered like "emoji name +2" from its own fields.
        if (settlement.materials.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Bg)
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("🎁 本局材料", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = InkSoft)
                Spacer(Modifier.weight(1f))
                for (gain in settlement.materials) {
                    Text(
                        "${gain.emoji} ${gain.name} +${gain.count}",
                        fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFFF46B3F)
                    )
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The level title comes from levelInfoAfter and is shown as given.
            Text("Lv.${level.level} ${level.title}", fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Ink)
            Spacer(Modifier.weight(1f))
            // The counts are within the current level, for example 30 of 100 XP reads "30 / 100".
            Text(
                "${level.xpIntoLevel} / ${level.xpForNext}",
                fontSize = 11.sp, fontWeight = FontWeight.Bold, color = InkSoft
            )
        }
        Spacer(Modifier.height(6.dp))
        // The fraction is passed through unchanged, and the bar animates toward it.
        XpBar(fraction = level.fraction, height = 9.dp, animateFromZero = true)
        Spacer(Modifier.height(5.dp))
        // The next level is computed as level + 1. For example, Lv.3 with remain 40 reads "还差 40
        // 经验升到 Lv.4".
        Text(
            "还差 ${level.remain} 经验升到 Lv.${level.level + 1}",
            fontSize = 11.sp, color = InkSoft
        )
    }
}

@Composable
private fun WrongRow(item: WrongItem) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Bg)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the question take the free width, so the answer stays pinned at the
        // right. For example, text "7 + 5" with answer 12 renders "7 + 5 = ?" and "答案 12".
        Text("${item.text} = ?", fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Ink, modifier = Modifier.weight(1f))
        Text("答案 ${item.answer}", fontSize = 14.sp, fontWeight = FontWeight.Bold, color = Color(0xFFF46B3F))
    }
}

/**
 * Full-width 58dp button filled with a vertical gradient from colors. Brush.verticalGradient needs
 * at least two colors when no stops are given, which is why the home button passes white twice to
 * get a flat fill.
 */
@Composable
private fun ResultButton(
    text: String,
    colors: List<Color>,
    onClick: () -> Unit,
    textColor: Color = Color.White,
    outlined: Boolean = false
) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(58.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.verticalGradient(colors))
            .then(
                if (outlined) Modifier.border(2.dp, Ink.copy(alpha = 0.12f), RoundedCornerShape(18.dp))
                else Modifier
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Text color defaults to white for the gradient buttons. The outlined home button
        // overrides it with ink.
        Text(text, color = textColor, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
    }
}
