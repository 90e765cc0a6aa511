/*
 * Turns game events into short vibrations. Each public method passes a fixed pattern to oneShot or
 * wave. Those helpers check the enabled flag, whether a vibrator was found and whether it reports
 * hardware, then choose a scaled or default-strength effect. Any exception from vibrate is
 * swallowed. The vibrator is looked up once, when the object is built, and enabled is volatile so
 * a change from setEnabled is seen on other threads.
 */
package com.wj.kidsmath.audio

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * 触觉反馈：战斗里每一下打击都用手机可用上的震动效果，
 * 硬件不支持振动器时静默降级，业务代码不用关心能不能震。
 */
class Haptics(context: Context) {
    /**
     * From API 31 the vibrator comes from VibratorManager's default; older releases use
     * VIBRATOR_SERVICE. Either path yields null when the service is absent or the cast fails.
     */
    private val vibrator: Vibrator? = run {
        val app = context.applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            app.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    @Volatile
    private var enabled: Boolean = true

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    /** 普通操作（按钮、点按）。 */
    fun tap() = oneShot(12, 60)

    /** 打中怪。 */
    fun hit() = oneShot(24, 120)

    /** 暴击：双击感震动。 */
    fun crit() = wave(longArrayOf(0, 26, 40, 55), intArrayOf(0, 200, 0, 150))

    /** 胜利：明快双震。 */
    fun win() = wave(longArrayOf(0, 24, 46, 60), intArrayOf(0, 170, 0, 130))

    /** 玩家挨打。 */
    fun hurt() = oneShot(34, 150)

    /** 血量告急：低沉长震。 */
    fun danger() = wave(longArrayOf(0, 32, 96, 46), intArrayOf(0, 120, 0, 110))

    /**
     * Amplitude is used only when the hardware supports amplitude control; otherwise the same
     * duration plays at DEFAULT_AMPLITUDE.
     */
    private fun oneShot(ms: Long, amplitude: Int) {
        if (!enabled) return
        val vib = vibrator ?: return
        if (!vib.hasVibrator()) return
        runCatching {
            vib.vibrate(
                if (vib.hasAmplitudeControl()) VibrationEffect.createOneShot(ms, amplitude)
                else VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE),
            )
        }
    }

    /**
     * Timings alternate off/on durations, and -1 means no repeat; for crit that is 0 ms wait, 26
     * ms at 200, 40 ms gap, 55 ms at 150. Without amplitude control, the same on/off rhythm plays
     * at default strength.
     */
    private fun wave(timings: LongArray, amplitudes: IntArray) {
        if (!enabled) return
        val vib = vibrator ?: return
        if (!vib.hasVibrator()) return
        runCatching {
            vib.vibrate(
                if (vib.hasAmplitudeControl()) VibrationEffect.createWaveform(timings, amplitudes, -1)
                else VibrationEffect.createWaveform(timings, -1),
            )
        }
    }
}
