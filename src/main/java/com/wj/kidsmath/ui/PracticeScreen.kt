/*
 * Draws one practice question from a GameUiState snapshot and passes every tap or text change back
 * through callbacks, so nothing on this screen changes game state itself. PracticeScreen stacks a
 * top bar, a centred question card with an XP pop, an answer box and a feedback line, with an
 * input area underneath and a confetti layer on top. The input area is either the custom Keypad or
 * a system-keyboard text field, chosen from isTablet and state.inputMode. state.locked disables
 * input in both. Animations here react to state changes: the answer box shakes when a new BAD
 * feedback arrives, and a cursor blinks while input is open.
 */
package com.wj.kidsmath.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wj.kidsmath.FeedbackKind
import com.wj.kidsmath.GameUiState
import com.wj.kidsmath.InputMode
import com.wj.kidsmath.engine.Scoring
import kotlin.math.roundToInt

/** 练习页：顶栏、题目卡、答案框、文字反馈与输入区。 */
@Composable
fun PracticeScreen(
    state: GameUiState,
    isTablet: Boolean,
    onHome: () -> Unit,
    onSound: () -> Unit,
    onToggleInput: () -> Unit,
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
    onSubmit: () -> Unit,
    onKeyboardInput: (String) -> Unit,
) {
    // The outer Box lets Confetti, which is composed after the Column, draw over the whole screen
    // without taking part in its layout.
    Box(Modifier.fillMaxSize()) {
        // Only the bottom safe-drawing inset is applied. safeDrawing includes the IME inset, so
        // the input area is lifted above the soft keyboard and the navigation bar. The top is left
        // as it is.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom),
                )
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            // The top bar comes first, and the input area below is placed after the weighted
            // Column. This keeps both at their natural heights while the middle part takes what is
            // left.
            TopBar(state, isTablet, onHome, onSound, onToggleInput)

            // weight(1f) gives this Column all remaining height, and Arrangement.Center keeps the
            // card, answer and feedback group vertically centred in it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // 答对的 +N 浮动 XP，锚定在题目卡右上角
                Box(contentAlignment = Alignment.Center) {
                    QuestionCard(state)
                    // XpPop is composed after QuestionCard in the same Box, so it draws on top of
                    // the card and is pinned to its top-end corner. Its key and amount come
                    // straight from state.
                    XpPop(
                        state.xpPopKey,
                        state.xpPopAmount,
                        Modifier.align(Alignment.TopEnd),
                    )
                }

                Spacer(Modifier.height(14.dp))

                AnswerBox(state)

                Spacer(Modifier.height(8.dp))

                // 文字反馈
                FeedbackLine(state)
            }

            Spacer(Modifier.height(10.dp))

            // On tablets the Keypad is always used, whatever inputMode says. This matches TopBar,
            // which hides the input toggle when isTablet is true.
            when {
                // 平板或数字键盘模式用自绘键盘，否则用系统键盘
                isTablet || state.inputMode == InputMode.KEYPAD -> Keypad(
                    enabled = !state.locked,
                    onDigit = onDigit,
                    onBackspace = onBackspace,
                    onClear = onClear,
                    onSubmit = onSubmit,
                )
                else -> KeyboardInput(
                    state = state,
                    onKeyboardInput = onKeyboardInput,
                    onSubmit = onSubmit,
                )
            }
        }

        // A confettiKey of zero or below draws no confetti at all. Any positive key is passed
        // through to Confetti.
        if (state.confettiKey > 0) {
            Confetti(
                state.confettiKey,
                Modifier.fillMaxSize(),
            )
        }
    }
}

// ---- 顶栏 ----
@Composable
private fun TopBar(
    state: GameUiState,
    isTablet: Boolean,
    onHome: () -> Unit,
    onSound: () -> Unit,
    onToggleInput: () -> Unit,
) {
    // palette is null when either the operation type or its colour is null. The chip then falls
    // back to cardWhite and a faint ink border.
    val palette = state.type?.color?.palette()
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge("🏠", onHome)
        // 运算类型徽章
        val chipShape = RoundedCornerShape(12.dp)
        // weight(1f) lets the type chip take whatever width the fixed-size badges and counters
        // leave. With maxLines = 1 and an ellipsis, a long label is cut instead of pushing the
        // other items off the row.
        Box(
            Modifier
                .weight(1f)
                .clip(chipShape)
                .background(palette?.tint ?: CardWhite)
                .border(
                    2.dp,
                    palette?.main?.copy(alpha = 0.6f) ?: Ink.copy(alpha = 0.1f),
                    chipShape,
                )
                .padding(horizontal = 8.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Null emoji and label each become an empty string, so a missing type shows a single
            // space rather than the text "null".
            Text(
                "${state.type?.emoji.orEmpty()} ${state.type?.label.orEmpty()}",
                color = Ink,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // index is zero-based and is shown one-based. For example, index 0 of 10 questions reads
        // "1/10".
        Text(
            "${state.index + 1}/${state.questions.size}",
            color = InkSoft,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        // 掉落进度
        if (state.dropInterval > 0) {
            Text(
                "🔶${state.dropProgress}/${state.dropInterval}",
                color = InkSoft,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The streak only shows from a combo of 2 upward, so a single correct answer shows no
        // flame.
        if (state.combo >= 2) {
            Text("🔥${state.combo}", color = Color(0xFFF46B3F), fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
        }
        // 用时
        Text(
            "⏱ ${Scoring.formatTime(state.elapsedSec)}",
            color = InkSoft,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        // The icon shows the current sound state: a speaker while soundOn is true, and a muted
        // speaker otherwise.
        IconBadge(if (state.soundOn) "🔊" else "🔇", onSound)
        // The input toggle is hidden on tablets, where the Keypad is forced anyway. It shows the
        // keyboard emoji while in KEYPAD mode and the digits emoji in any other mode.
        if (!isTablet) {
            IconBadge(
                if (state.inputMode == InputMode.KEYPAD) "⌨️" else "🔢",
                onToggleInput,
            )
        }
    }
}

/**
 * Circular 36dp tap target. clip comes before background and clickable, so both the fill and the
 * press indication stay inside the circle.
 */
@Composable
private fun IconBadge(text: String, onClick: () -> Unit) {
    Box(
        Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(CardWhite)
            .border(2.dp, Ink.copy(alpha = 0.1f), CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, fontSize = 15.sp)
    }
}

// ---- 题目卡 ----
@Composable
private fun QuestionCard(state: GameUiState) {
    // palette is read before the early return, and a null current question then draws nothing, not
    // even the card frame.
    val palette = state.type?.color?.palette()
    val q = state.current ?: return
    val question = q.text + " = ?"
    // The length counts the appended " = ?" (four characters). For example, "12 + 34 = ?" has 11
    // characters and gets 40sp, while "123 + 456 = ?" has 13 and gets 32sp. With maxLines = 1,
    // this step-down keeps longer questions on one line.
    val fontSize: TextUnit = when {
        question.length >= 16 -> 26.sp
        question.length >= 12 -> 32.sp
        else -> 40.sp
    }
    val shape = RoundedCornerShape(24.dp)
    Box(
        Modifier
            .clip(shape)
            .background(CardWhite)
            .border(3.dp, palette?.main?.copy(alpha = 0.75f) ?: Ink.copy(alpha = 0.1f), shape)
            .padding(horizontal = 24.dp, vertical = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            question,
            color = Ink,
            fontSize = fontSize,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
        )
    }
}

// ---- 答案框（答错整框抖动）----
@Composable
private fun AnswerBox(state: GameUiState) {
    // OK is checked before BAD in the when below, so a null feedback or any other kind gives the
    // faint ink border.
    val bad = state.feedback?.kind == FeedbackKind.BAD
    val ok = state.feedback?.kind == FeedbackKind.OK
    val borderColor = when {
        ok -> Green
        bad -> Red
        else -> Ink.copy(alpha = 0.25f)
    }

    // 答错：整框水平抖动 3 次
    val shakeX = remember { Animatable(0f) }
    // Keyed on the feedback value, so the effect restarts whenever a different feedback is set,
    // which cancels any shake still running. snapTo(0f) resets the offset first. Three right-left
    // swings of 55ms each plus a 55ms return take 385ms in total.
    LaunchedEffect(state.feedback) {
        if (state.feedback?.kind == FeedbackKind.BAD) {
            shakeX.snapTo(0f)
            repeat(3) {
                shakeX.animateTo(9f, tween(durationMillis = 55, easing = LinearEasing))
                shakeX.animateTo(-9f, tween(durationMillis = 55, easing = LinearEasing))
            }
            shakeX.animateTo(0f, tween(durationMillis = 55))
        }
    }

    // 光标闪烁
    val transition = rememberInfiniteTransition(label = "cursor")
    // The alpha moves from 0.15 to 0.7 in 600ms and back again in Reverse mode, which gives one
    // full blink every 1200ms.
    val cursorAlpha by transition.animateFloat(
        initialValue = 0.15f,
        targetValue = 0.7f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 600, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "cursorAlpha",
    )

    val shape = RoundedCornerShape(18.dp)
    // The offset lambda reads shakeX.value during layout, so the shake moves the box without
    // recomposing it. Because offset comes first, the border and background move with it.
    Box(
        Modifier
            .offset { IntOffset(shakeX.value.roundToInt(), 0) }
            .widthIn(min = 180.dp)
            .height(68.dp)
            .clip(shape)
            .background(CardWhite)
            .border(3.dp, borderColor, shape)
            .padding(horizontal = 22.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty input shows a faded "?" placeholder in the same font size, so the box does
            // not change height when the first digit arrives.
            Text(
                state.input.ifEmpty { "?" },
                color = if (state.input.isEmpty()) Ink.copy(alpha = 0.18f) else Ink,
                fontSize = 34.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            // The cursor is hidden while state.locked is true, matching the disabled input
            // controls.
            if (!state.locked) {
                Box(
                    Modifier
                        .padding(start = 4.dp)
                        .width(3.dp)
                        .height(30.dp)
                        .background(Ink.copy(alpha = cursorAlpha)),
                )
            }
        }
    }
}

@Composable
private fun FeedbackLine(state: GameUiState) {
    // The colour follows the feedback kind: green for OK, red for BAD, and inkSoft for a null or
    // any other kind.
    val color = when (state.feedback?.kind) {
        FeedbackKind.OK -> Green
        FeedbackKind.BAD -> Red
        else -> InkSoft
    }
    // The fixed 26dp height reserves the line even when the text is empty, so the answer box and
    // card do not shift when feedback appears or clears.
    Text(
        state.feedback?.text.orEmpty(),
        Modifier
            .height(26.dp),
        color = color,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
    )
}

// ---- 数字键盘（含确定；enabled 控制锁定态）----
private val KeyRows = listOf(
    listOf("1", "2", "3"),
    listOf("4", "5", "6"),
    listOf("7", "8", "9"),
    listOf("C", "0", "⌫"),
)

/**
 * The grid uses a weight of 1 next to a fixed 96dp submit column. keyHeight must stay equal to the
 * 58dp hard-coded in Key, or the submit button will no longer line up with the grid.
 */
@Composable
private fun Keypad(
    enabled: Boolean,
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onClear: () -> Unit,
    onSubmit: () -> Unit,
) {
    // 按键高度与间距
    val keyHeight = 58.dp
    val gap = 8.dp
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(gap),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(gap),
        ) {
            // KeyRows gives four rows of three keys each. Each key is dispatched by its label
            // text.
            for (row in KeyRows) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (key in row) {
                        // C and ⌫ get a different background from the digit keys. Every label
                        // other than these two is passed to onDigit unchanged, as a one-character
                        // string.
                        Key(
                            label = key,
                            modifier = Modifier.weight(1f),
                            background = if (key == "C" || key == "⌫") BgDeep else CardWhite,
                            enabled = enabled,
                            onClick = {
                                when (key) {
                                    "C" -> onClear()
                                    "⌫" -> onBackspace()
                                    else -> onDigit(key)
                                }
                            },
                        )
                    }
                }
            }
        }
        // 提交按钮（与键盘同高）
        Box(
            Modifier
                .width(96.dp)
                .height(keyHeight * 4 + gap * 3)
                .clip(RoundedCornerShape(18.dp))
                .background(
                    if (enabled) {
                        // The bright gradient is used while enabled, and the grey gradient marks
                        // the locked state. clickable uses the same enabled flag, so the look and
                        // the behaviour always agree.
                        Brush.verticalGradient(listOf(Color(0xFFFF8A5C), Color(0xFFF46B3F)))
                    } else {
                        Brush.verticalGradient(listOf(Color(0xFFD9D2CC), Color(0xFFC9C0B8)))
                    },
                )
                .clickable(enabled = enabled, onClick = onSubmit),
            contentAlignment = Alignment.Center,
        ) {
            Text("确定", color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}

/**
 * A single key with a fixed 58dp height. Width comes from the caller's modifier, which Keypad uses
 * to share each row equally through weight(1f).
 */
@Composable
private fun Key(
    label: String,
    modifier: Modifier = Modifier,
    background: Color,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier
            .height(58.dp)
            .clip(shape)
            .background(background)
            .border(2.dp, Ink.copy(alpha = 0.1f), shape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
}

// ---- 系统键盘输入模式 ----
@Composable
private fun KeyboardInput(
    state: GameUiState,
    onKeyboardInput: (String) -> Unit,
    onSubmit: () -> Unit,
) {
    // The FocusRequester is remembered, so the same instance stays attached to the text field
    // across recompositions.
    val focusRequester = remember { FocusRequester() }
    val shape = RoundedCornerShape(16.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The field is controlled by state.input, and every edit goes raw to onKeyboardInput.
        // KeyboardType.Number only picks the soft keyboard layout and does not filter characters,
        // so any checking must happen in that callback.
        OutlinedTextField(
            value = state.input,
            onValueChange = onKeyboardInput,
            modifier = Modifier
                .weight(1f)
                .focusRequester(focusRequester),
            enabled = !state.locked,
            textStyle = TextStyle(color = Ink, fontSize = 24.sp, fontWeight = FontWeight.Bold),
            placeholder = { Text("输入答案", color = InkSoft) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
            shape = shape,
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = CardWhite,
                unfocusedContainerColor = CardWhite,
                focusedBorderColor = Color(0xFFFF8A5C),
                unfocusedBorderColor = Ink.copy(alpha = 0.2f),
            ),
        )
        // This submit button uses the same gradients as the Keypad, chosen by !state.locked
        // instead of enabled. It is as tall as a single key, because it sits next to a one-line
        // field.
        Box(
            Modifier
                .width(96.dp)
                .height(58.dp)
                .clip(shape)
                .background(
                    if (state.locked) {
                        Brush.verticalGradient(listOf(Color(0xFFD9D2CC), Color(0xFFC9C0B8)))
                    } else {
                        Brush.verticalGradient(listOf(Color(0xFFFF8A5C), Color(0xFFF46B3F)))
                    },
                )
                .clickable(enabled = !state.locked, onClick = onSubmit),
            contentAlignment = Alignment.Center,
        ) {
            Text("确定", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
    // Runs once each time KeyboardInput enters composition, for example after switching away from
    // the keypad. This focuses the field so the soft keyboard can open. runCatching keeps a failed
    // focus request, such as one made before the requester is attached, from crashing the screen.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
}
