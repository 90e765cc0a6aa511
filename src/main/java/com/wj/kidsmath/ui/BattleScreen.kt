/*
 * The boss fight: the boss on its area's stage with its aura and quirk effect, both health bars,
 * the damage of each hit, the boss's lines for each act, and the win or loss with the loot. One
 * button attacks while the battle accepts input; another leaves. Every effect follows
 * reduceMotion the way the effect composables do.
 */
package com.wj.kidsmath.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wj.kidsmath.BattlePhase
import com.wj.kidsmath.GameUiState
import com.wj.kidsmath.engine.AreaCatalog
import com.wj.kidsmath.engine.BossPersona
import com.wj.kidsmath.engine.BossPersonaCatalog
import com.wj.kidsmath.engine.Magnitude
import com.wj.kidsmath.engine.Weapon

@Composable
fun BattleScreen(state: GameUiState, onAttack: () -> Unit, onLeave: () -> Unit) {
    val battle = state.battle ?: return
    val boss = battle.boss
    val persona = BossPersonaCatalog.of(boss.index)
    // The stage belongs to the boss's own area, so a replayed boss fights on its old ground.
    val stageArea = AreaCatalog.areaNumber(boss.index)
    val look = AreaLooks.of(stageArea)
    val reduce = state.reduceMotion
    val won = battle.phase == BattlePhase.WON
    val shake = rememberShakeOffset(battle.bossHitKey, amplitudeDp = 7f, enabled = !reduce)
    fun big(n: Int) = Magnitude.format(n, battle.powerArea)

    Box(Modifier.fillMaxSize().offset { shake }) {
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom))
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(Modifier.fillMaxWidth().widthIn(max = 560.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "← 离开", color = Color(0xFFB4551F), fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable(onClick = onLeave).padding(4.dp),
                )
                Spacer(Modifier.weight(1f))
                Text(
                    (if (battle.isReplay) "重温 · " else "") + "第 ${battle.round} 回合",
                    color = InkSoft, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                )
            }
            if (battle.isReplay && battle.recordFirst != null) {
                Text("当年 ${battle.recordFirst} 回合 · 最好 ${battle.recordBest ?: battle.recordFirst} 回合", color = InkSoft, fontSize = 11.sp)
            }
            Spacer(Modifier.height(6.dp))
            Text("${boss.emoji} ${boss.name}「${persona.tag}」", color = Ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(6.dp))
            GhostHpBar(
                battle.bossHpFraction, fill = look.accent, reduceMotion = reduce, danger = battle.bossAct == 2,
                marks = listOf(1f / 3f, 2f / 3f), modifier = Modifier.fillMaxWidth().widthIn(max = 560.dp),
            )
            Text("生命 ${big(battle.bossHp)} / ${big(boss.maxHp)}", color = InkSoft, fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))

            // 舞台：背景、光晕、Boss、怪癖特效、伤害数字、暴击与碎裂
            Box(
                Modifier.fillMaxWidth().widthIn(max = 560.dp).height(240.dp).clip(RoundedCornerShape(24.dp)),
                contentAlignment = Alignment.Center,
            ) {
                BossStage(stageArea, battle.bossAct, reduce, Modifier.fillMaxSize())
                BossAura(battle.bossAct, look, reduce, Modifier.size(190.dp))
                // The next hit can finish the boss: it breathes to show it.
                val pulse = if (!battle.over && battle.bossHp <= state.attack) lastHitPulse(reduce) else 1f
                if (battle.phase != BattlePhase.WON) {
                    Text(boss.emoji, fontSize = if (boss.isFinal) 104.sp else 88.sp, modifier = Modifier.scale(pulse))
                }
                BossQuirkOverlay(persona.quirk, active = battle.phase == BattlePhase.BOSS_WINDUP, reduceMotion = reduce, look = look, modifier = Modifier.fillMaxSize())
                CritBurst(if (battle.lastCrit) battle.playerHitKey else 0, reduce, Modifier.fillMaxSize())
                ShardBurst(if (won) battle.playerHitKey else 0, reduce, Modifier.fillMaxSize())
                DamagePop(battle.playerHitKey, battle.playerHit, Modifier.align(Alignment.TopCenter).padding(top = 12.dp), crit = battle.lastCrit, powerArea = battle.powerArea)
                if (won && !battle.isReplay) LootFly(battle.playerHitKey, enabled = !reduce, modifier = Modifier.fillMaxSize())
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "「${bossLine(battle.phase, battle.bossAct, battle.showIntro && battle.round == 0, persona)}」",
                color = Color(0xFF8A5A34), fontSize = 14.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))

            // 我方体力
            Box(Modifier.fillMaxWidth().widthIn(max = 560.dp)) {
                Column {
                    Text("🧒 我的体力 ${big(battle.playerHp)} / ${big(battle.playerMaxHp)} · 攻击 ${big(state.attack)}", color = Ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    GhostHpBar(
                        battle.playerHpFraction, fill = Green, reduceMotion = reduce,
                        danger = !battle.over && battle.playerHp <= boss.attack, modifier = Modifier.fillMaxWidth(),
                    )
                }
                DamagePop(battle.bossHitKey, battle.bossHit, Modifier.align(Alignment.TopEnd), powerArea = battle.powerArea)
            }
            Spacer(Modifier.height(14.dp))

            when (battle.phase) {
                BattlePhase.WON -> Outcome(
                    "🎉 胜利！${battle.round} 回合打败了 ${boss.name}",
                    if (battle.isReplay) "重温不给奖励，成绩已记下" else
                        "战利品已放进背包：${Weapon.MATERIAL_EMOJI} ${Weapon.MATERIAL_NAME} ${state.loadout.materials} · ✨ 星尘 ${state.loadout.stardust}",
                )
                BattlePhase.LOST -> Outcome("😵 这次输了……", "升级${Weapon.LABEL}再来挑战吧！")
                else -> Unit
            }
            if (battle.over) {
                BattleButton("🏠 离开战斗", listOf(Color.White, Color.White), enabled = true, textColor = Ink, onClick = onLeave)
            } else {
                BattleButton("${Weapon.EMOJI} 攻击", listOf(Color(0xFFFF8A5C), Color(0xFFF46B3F)), enabled = battle.canAct, onClick = onAttack)
            }
        }
        if (won) Confetti(trigger = state.confettiKey, big = true, enabled = !reduce)
    }
}

/** What the boss says: its intro, its move while winding up, the act's line, or the ending. */
private fun bossLine(phase: BattlePhase, act: Int, intro: Boolean, persona: BossPersona): String = when {
    phase == BattlePhase.WON -> persona.bossDefeatLine
    phase == BattlePhase.LOST -> persona.playerDefeatLine
    phase == BattlePhase.BOSS_WINDUP || phase == BattlePhase.BOSS_HIT -> "${persona.moveName}！"
    intro -> persona.introLine
    act == 1 -> persona.phase2Line
    act >= 2 -> persona.phase3Line
    else -> persona.quirkLine
}

@Composable
private fun Outcome(title: String, line: String) {
    Text(title, color = Ink, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
    Spacer(Modifier.height(4.dp))
    Text(line, color = InkSoft, fontSize = 13.sp, textAlign = TextAlign.Center)
    Spacer(Modifier.height(12.dp))
}

@Composable
private fun BattleButton(text: String, colors: List<Color>, enabled: Boolean, textColor: Color = Color.White, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .widthIn(max = 560.dp)
            .height(58.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.verticalGradient(if (enabled) colors else listOf(Color(0xFFE4DCD2), Color(0xFFD8CFC4))))
            .border(2.dp, Ink.copy(alpha = 0.12f), RoundedCornerShape(18.dp))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) textColor else InkSoft, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
    }
}
