/*
 * Must run inside a coroutine; cancelling it during the delay skips the haptic.
 */
package com.wj.kidsmath

import kotlinx.coroutines.delay

// BOSS 命中后稍等片刻再震动提示
internal suspend fun GameViewModel.delayedDanger() {
    delay(140)
    haptics.danger()
}
