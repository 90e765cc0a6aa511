/*
 * Renders the game's pop-up dialogs: a notice card that lists a `GameNotice`'s lines and a
 * new-version card with download and later buttons. Every action a dialog exposes goes through
 * `guardedAction`, so clicks, outside taps and back presses within the first second after the
 * dialog appears do nothing. Both cards share one rounded, bordered column layout and draw their
 * buttons with `DialogButton`.
 */
package com.wj.kidsmath.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.wj.kidsmath.GameNotice
import com.wj.kidsmath.data.UpdateInfo

/**
 * Milliseconds a dialog must stay on screen before its actions run.
 */
private const val DISMISS_GUARD_MS = 1_000L

/**
 * 包装弹窗操作：弹窗展示后 1 秒内的点击被忽略，防止误触。
 */
@Composable
private fun guardedAction(action: () -> Unit): () -> Unit {
    // Captured once, on the first composition, so the time marks when the dialog appeared, not
    // when it last recomposed; elapsedRealtime is unaffected by wall-clock changes.
    val shownAt = remember { SystemClock.elapsedRealtime() }
    // Remembered so recompositions hand the same lambda to the dialog and buttons instead of a new
    // one each time.
    return remember {
        {
            // Example: shown at 5000 ms, a tap at 5600 gives 600 < 1000 and is dropped, a tap at
            // 6200 gives 1200 and runs the action.
            if (SystemClock.elapsedRealtime() - shownAt >= DISMISS_GUARD_MS) action()
        }
    }
}

/** 游戏公告，点"知道啦"或外点关闭。 */
@Composable
fun NoticeDialog(notice: GameNotice, onDismiss: () -> Unit) {
    // One guarded lambda serves both the outside tap or back press and the button, so both are
    // ignored during the first second.
    val guardedDismiss = guardedAction(onDismiss)
    Dialog(onDismissRequest = guardedDismiss) {
        Column(
            modifier = Modifier
                .widthIn(max = 360.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(26.dp))
                .background(CardWhite)
                .border(2.dp, Orange.copy(alpha = 0.25f), RoundedCornerShape(26.dp))
                .padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(notice.emoji, fontSize = 42.sp)
            Spacer(Modifier.height(8.dp))
            Text(
                notice.title, color = Ink, fontSize = 21.sp,
                fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(10.dp))
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Each line gets its own centered Text; with an empty list only the emoji, title
                // and button show.
                notice.lines.forEach { line ->
                    Text(
                        line, color = InkSoft, fontSize = 14.sp,
                        textAlign = TextAlign.Center, lineHeight = 21.sp
                    )
                }
            }
            Spacer(Modifier.height(18.dp))
            DialogButton(
                "知道啦",
                listOf(Color(0xFFFF8A5C), Color(0xFFF46B3F)),
                guardedDismiss
            )
        }
    }
}

/** 发现新版本：提示版本号、更新内容，跳转浏览器下载安装包。 */
@Composable
fun UpdateDialog(
    info: UpdateInfo,
    currentVersionName: String,
    onDownload: () -> Unit,
    onDismiss: () -> Unit
) {
    // Each call remembers its own start time, so both actions open together but are timed
    // separately.
    val guardedDismiss = guardedAction(onDismiss)
    val guardedDownload = guardedAction(onDownload)
    // Dismissal is guarded too, so a stray tap right after the dialog appears cannot close it.
    Dialog(onDismissRequest = guardedDismiss) {
        Column(
            modifier = Modifier
                .widthIn(max = 380.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(26.dp))
                .background(CardWhite)
                .border(2.dp, Orange.copy(alpha = 0.25f), RoundedCornerShape(26.dp))
                .padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("🎉", fontSize = 42.sp)
            Spacer(Modifier.height(8.dp))
            Text(
                "发现新版本 ${info.versionName}", color = Ink, fontSize = 21.sp,
                fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            Text("当前版本 v$currentVersionName", color = InkSoft, fontSize = 13.sp)
            // Null, empty or whitespace-only notes skip both the spacer and the shaded notes box,
            // so no empty box appears.
            if (!info.notes.isNullOrBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(
                    info.notes, color = Ink, fontSize = 14.sp,
                    textAlign = TextAlign.Center, lineHeight = 21.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Bg)
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                )
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "下载后用浏览器打开安装包即可升级，存档会保留；\n更新成功后还能领一份按等级发的成长礼包。",
                color = InkSoft, fontSize = 12.sp,
                textAlign = TextAlign.Center, lineHeight = 18.sp
            )
            Spacer(Modifier.height(18.dp))
            DialogButton(
                "🌐 去浏览器下载",
                listOf(Color(0xFFFF8A5C), Color(0xFFF46B3F)),
                guardedDownload
            )
            Spacer(Modifier.height(10.dp))
            // Identical white colors turn the gradient into a flat fill, and `outlined` adds the
            // faint border that sets this secondary button apart from the orange one.
            DialogButton(
                "稍后再说",
                listOf(Color.White, Color.White),
                guardedDismiss,
                textColor = Ink,
                outlined = true
            )
        }
    }
}

@Composable
private fun DialogButton(
    text: String,
    colors: List<Color>,
    onClick: () -> Unit,
    textColor: Color = Color.White,
    outlined: Boolean = false
) {
    // Clip comes before background and clickable, so the gradient and the press ripple both stay
    // inside the rounded corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.verticalGradient(colors))
            .then(
                if (outlined) Modifier.border(2.dp, Ink.copy(alpha = 0.12f), RoundedCornerShape(16.dp))
                else Modifier
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = textColor, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold
        )
    }
}
