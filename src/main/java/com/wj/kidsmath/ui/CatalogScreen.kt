/*
 * Shows a scrolling catalog of bosses grouped by area, from area 1 up to the area holding the
 * current boss index. CatalogScreen reads GameUiState in three ways: the boss index limits which
 * rows exist, bossCleared decides which rows are revealed and clickable, and bossRecords supplies
 * the round counts. For each area the list gets one header item and then one BossRow per boss
 * index no higher than the current one. Beaten rows carry a lambda that calls onReplay with that
 * boss index, and the back text calls onBack.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wj.kidsmath.GameUiState
import com.wj.kidsmath.engine.AreaCatalog
import com.wj.kidsmath.engine.BossCatalog
import com.wj.kidsmath.engine.BossPersonaCatalog
import com.wj.kidsmath.engine.BossTitleCatalog

/**
 * Boss 图鉴：列出 1..当前 Boss，已击败的可点"重温"再打（重温无奖励，但会记下回合数）。
 */
@Composable
fun CatalogScreen(state: GameUiState, onReplay: (bossIndex: Int) -> Unit, onBack: () -> Unit) {
    // The current boss index is the upper bound for the rows listed. With no boss in state it
    // falls back to 1, so area 1 and boss 1 still appear.
    val currentIndex = state.boss?.index ?: 1
    // The area containing the current index is the last area looped over, so later areas get no
    // header at all.
    val areaNumber = AreaCatalog.areaNumber(currentIndex)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFFFFF3E4), Color(0xFFFFE0C7))))
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom))
            .padding(horizontal = 20.dp)
            .padding(vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // widthIn caps the row at 560dp, so on wide screens the title row lines up with the list
        // below it.
        Row(
            modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "← 返回", color = Color(0xFFB4551F), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable(onClick = onBack).padding(4.dp),
            )
            Spacer(Modifier.weight(1f))
            Text("已击败 ${state.bossCleared}", color = InkSoft, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(6.dp))
        Text("📖 Boss 图鉴", color = Ink, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(4.dp))
        Text("点一只就能重温 · 重温不给奖励，但会记下这次打了几回合", color = InkSoft, fontSize = 11.sp)
        Spacer(Modifier.height(12.dp))

        // weight(1f) gives the list the height left over in the Column, so only the list scrolls
        // while the title block above stays fixed.
        LazyColumn(
            modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // As an example, area 2 spans indices 12..22; if the current index is 14, area 2 gets a
            // header plus rows 12, 13 and 14. Rows 15..22 are left out entirely rather than shown
            // as locked.
            for (a in 1..areaNumber) {
                val info = AreaCatalog.of(AreaCatalog.firstIndex(a))
                val start = AreaCatalog.firstIndex(a); val end = AreaCatalog.lastIndex(a)
                // 每区上方加一行分隔标题（区 emoji + 名称 + 主题标语）
                item(key = "area-$a") {
                    // The area counts as finished only once bossCleared reaches the area's last
                    // index, not when its first boss falls.
                    AreaHeader(info.name, info.emoji, info.number, info.title, cleared = state.bossCleared >= end)
                }
                // The "area-" and "boss-" key prefixes keep header keys and row keys distinct.
                // LazyColumn throws on duplicate keys, and the keys also keep each item's state
                // tied to its boss while items shift.
                items((start..end).filter { it <= currentIndex }, key = { "boss-$it" }) { i ->
                    val b = BossCatalog.of(i)
                    // A row counts as beaten when its index is at most bossCleared. So the current
                    // boss, listed because it equals the current index, stays a mystery row until
                    // bossCleared reaches it.
                    val isCleared = i <= state.bossCleared
                    val rec = state.bossRecords[i]
                    val displayName = if (b.isFinal) b.name else BossTitleCatalog.baseName(i) // 末只用 BossCatalog 名，其余用基础名
                    val badge = BossTitleCatalog.badgeOf(i) // 段位徽章
                    val personaTag = BossPersonaCatalog.of(i).tag // 性格标签
                    // There are three outcomes: not beaten yet, beaten with a stored record
                    // showing the first and best round counts, or beaten with no record in
                    // bossRecords.
                    val recordText = if (!isCleared) "还没打过" else rec?.let { "当年 ${it.firstRounds} 回合 · 最好 ${it.bestRounds} 回合" } ?: "已击败 · 没留下成绩"
                    // remember returns the same lambda until onReplay or i changes. A null value
                    // is how BossRow learns the row must not respond to taps.
                    val click = if (isCleared) remember(onReplay, i) { { onReplay(i) } } else null
                    BossRow(displayName, b.emoji, i, isCleared, b.isFinal, badge, personaTag, recordText, click)
                }
            }
        }
    }
}

/** 区分隔标题：区 emoji + 区名 + 主题标语；通关则显示小勾。 */
@Composable
private fun AreaHeader(areaName: String, areaEmoji: String, areaNumber: Int, title: String, cleared: Boolean) {
    // The weighted Spacer pushes the finished tag to the far right whatever the length of the name
    // and slogan.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("$areaEmoji 第 $areaNumber 区 · $areaName", color = Color(0xFFB4551F), fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.width(6.dp))
        Text(title, color = InkSoft, fontSize = 10.sp)
        Spacer(Modifier.weight(1f))
        if (cleared) Text("✅ 已通关", modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(Color(0xFFE7F5EC)).padding(horizontal = 6.dp, vertical = 3.dp), color = Color(0xFF2E9E6B), fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Draws one catalog row. The final boss gets a thicker border, a larger icon and heavier text.
 * Unbeaten rows hide the emoji, name, badge and persona tag, and show no replay hint.
 */
@Composable
private fun BossRow(name: String, emoji: String, index: Int, cleared: Boolean, isFinal: Boolean, badge: String, personaTag: String, recordText: String, onClick: (() -> Unit)?) {
    // isFinal is tested first, so the final boss keeps its strong border whether or not it is
    // beaten.
    val borderColor = when {
        isFinal -> Color(0xFFD9822B)
        cleared -> Color(0xFFF0A46B).copy(alpha = 0.6f)
        else -> Color(0xFFD8C8B8).copy(alpha = 0.5f)
    }
    // The combined final-and-beaten case must come before the plain isFinal case, or it could
    // never match.
    val bg = when {
        isFinal && cleared -> Color(0xFFFFF0D8)
        isFinal -> Bg.copy(alpha = 0.7f)
        cleared -> Color.White.copy(alpha = 0.9f)
        else -> Color.White.copy(alpha = 0.45f)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .border(width = if (isFinal) 2.dp else 1.dp, color = borderColor, shape = RoundedCornerShape(16.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(if (isFinal) 48.dp else 44.dp).clip(CircleShape)
                .background(if (cleared) Color(0xFFFFF2E6) else Color(0xFFF1E9DF)),
            contentAlignment = Alignment.Center,
        ) { Text(if (cleared) emoji else "❓", fontSize = (if (isFinal) 26 else 22).sp, color = if (cleared) Color.Unspecified else InkSoft) }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (cleared) "第 $index 只 · $name" else "第 $index 只 · ？？？", color = if (cleared) Ink else InkSoft, fontSize = 14.sp, fontWeight = if (isFinal) FontWeight.ExtraBold else FontWeight.Bold)
                if (cleared && badge.isNotEmpty()) {
                    Spacer(Modifier.width(5.dp))
                    Text(badge, modifier = Modifier.clip(RoundedCornerShape(5.dp)).background(Color(0xFFFFE3CC)).padding(horizontal = 4.dp, vertical = 1.dp), color = Color(0xFFB4551F), fontSize = 8.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
            // 已击败才显示性格标签
            if (cleared) { Spacer(Modifier.height(1.dp)); Text("「$personaTag」", color = Color(0xFF8A5A34), fontSize = 9.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(2.dp))
            Text(recordText, color = InkSoft, fontSize = 10.sp)
        }
        // The replay hint appears under the same condition that produced a click lambda in
        // CatalogScreen, so the hint only shows on tappable rows.
        if (cleared) Text("重温 →", color = Color(0xFFF46B3F), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
