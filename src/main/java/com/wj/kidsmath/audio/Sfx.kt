/*
 * Synthesizes game sound effects as 16-bit mono PCM at 44100 Hz and plays each one through its own
 * static AudioTrack. play starts a coroutine on the Default dispatcher. That coroutine builds a
 * Sound's samples on first request, caches them, then hands them to playBuffer. build describes
 * each Sound as Notes, and sequence mixes those notes into one clipped buffer. Errors from
 * synthesis or playback are swallowed inside the coroutine, so callers never see them.
 */
package com.wj.kidsmath.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.exp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 程序合成音效：全部逐样本用数学算出来，不需要任何音频素材。
 * 每种音效是几个带包络的音符（频率、起始、时长、波形、扫频）拼起来。
 */
class Sfx {
    enum class Sound { CLICK, CORRECT, WRONG, FINISH, SWING, HIT, CRIT, HURT, KILL, LOOT }

    private enum class Wave { TRIANGLE, SAW, NOISE }

    /**
     * startMs and durMs place the note in the clip, volume is a fraction of full scale and freqEnd
     * is a linear sweep target. The envelope is exp(-decay*t) with t running from 0 to 1, so decay
     * 3.0 ends near 5% (e^-3 ≈ 0.05).
     */
    private data class Note(
        val freq: Double,
        val startMs: Int,
        val durMs: Int,
        val volume: Double,
        val wave: Wave,
        val freqEnd: Double? = null,
        val decay: Double = 3.0,
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * If two plays race on an uncached sound, both may build it; the buffers are identical because
     * synthesis is deterministic.
     */
    private val cache = ConcurrentHashMap<Sound, ShortArray>()

    @Volatile
    private var enabled: Boolean = true

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    /**
     * enabled is checked only here, so a clip already launched finishes after disabling;
     * concurrent calls each get their own track and overlap.
     */
    fun play(sound: Sound) {
        if (!enabled) return
        scope.launch {
            runCatching {
                val buf = cache[sound] ?: build(sound).also { cache[sound] = it }
                playBuffer(buf)
            }
        }
    }

    /**
     * Clip length is the latest note end; CORRECT ends at 180+180 = 360 ms.
     */
    private fun build(sound: Sound): ShortArray = when (sound) {
        Sound.CLICK -> sequence(Note(660.0, 0, 60, 0.12, Wave.TRIANGLE))
        Sound.CORRECT -> sequence(
            Note(523.0, 0, 180, 0.16, Wave.TRIANGLE),
            Note(659.0, 90, 180, 0.16, Wave.TRIANGLE),
            Note(784.0, 180, 180, 0.16, Wave.TRIANGLE),
        )
        Sound.WRONG -> sequence(
            Note(233.0, 0, 280, 0.09, Wave.SAW),
            Note(174.0, 140, 320, 0.09, Wave.SAW),
        )
        Sound.FINISH -> sequence(
            Note(523.0, 0, 220, 0.15, Wave.TRIANGLE),
            Note(659.0, 120, 220, 0.15, Wave.TRIANGLE),
            Note(784.0, 240, 220, 0.15, Wave.TRIANGLE),
            Note(1047.0, 360, 220, 0.15, Wave.TRIANGLE),
        )
        // 挥剑：短促下扫的噪声 + 一点点低频，像空气被切开
        Sound.SWING -> sequence(
            Note(1800.0, 0, 110, 0.10, Wave.NOISE, freqEnd = 520.0, decay = 5.5),
            Note(320.0, 0, 70, 0.05, Wave.TRIANGLE, freqEnd = 180.0, decay = 6.0),
        )
        // 命中：沉实的击打 + 金属脆响
        Sound.HIT -> sequence(
            Note(120.0, 0, 150, 0.24, Wave.TRIANGLE, freqEnd = 62.0, decay = 7.0),
            Note(900.0, 0, 70, 0.10, Wave.NOISE, freqEnd = 300.0, decay = 9.0),
        )
        // 暴击：更重的撞击 + 上行的明亮和弦
        Sound.CRIT -> sequence(
            Note(110.0, 0, 220, 0.26, Wave.TRIANGLE, freqEnd = 50.0, decay = 6.0),
            Note(1200.0, 0, 90, 0.12, Wave.NOISE, freqEnd = 400.0, decay = 9.0),
            Note(784.0, 40, 120, 0.15, Wave.TRIANGLE),
            Note(1047.0, 110, 160, 0.15, Wave.TRIANGLE, decay = 3.5),
            Note(1319.0, 200, 200, 0.13, Wave.TRIANGLE, decay = 3.0),
        )
        // 挨打：低沉的钝击，不刺耳
        Sound.HURT -> sequence(
            Note(210.0, 0, 200, 0.13, Wave.SAW, freqEnd = 120.0, decay = 4.5),
            Note(90.0, 0, 120, 0.18, Wave.TRIANGLE, freqEnd = 55.0, decay = 7.0),
        )
        // 击杀：怪物倒下——闷响 + 下行呻吟 + 灵魂出窍的高音
        Sound.KILL -> sequence(
            Note(150.0, 0, 180, 0.22, Wave.TRIANGLE, freqEnd = 60.0, decay = 5.0),
            Note(620.0, 0, 420, 0.14, Wave.SAW, freqEnd = 110.0, decay = 2.8),
            Note(1600.0, 0, 140, 0.10, Wave.NOISE, freqEnd = 200.0, decay = 5.0),
        )
        // 拾取战利品：轻快的三连亮音
        Sound.LOOT -> sequence(
            Note(880.0, 0, 110, 0.12, Wave.TRIANGLE),
            Note(1319.0, 70, 150, 0.12, Wave.TRIANGLE),
            Note(1760.0, 150, 180, 0.09, Wave.TRIANGLE, decay = 3.5),
        )
    }

    private fun playBuffer(buffer: ShortArray) {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val format = AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build()
        // Buffer size is given in bytes, two per 16-bit sample, and static mode needs the whole
        // clip written before play.
        val track = AudioTrack.Builder()
            .setAudioAttributes(attrs)
            .setAudioFormat(format)
            .setBufferSizeInBytes(buffer.size * 2)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        // The sleep blocks a Default-dispatcher thread for the clip plus 120 ms; 360 ms of CORRECT
        // waits 480 ms. finally releases the track even if write or play throws.
        try {
            track.write(buffer, 0, buffer.size)
            track.play()
            // 按实际时长等一会再释放（粗略即可，释放晚一点没关系）
            Thread.sleep((buffer.size * 1000L / SAMPLE_RATE) + 120)
        } finally {
            runCatching { track.stop() }
            track.release()
        }
    }

    private fun sequence(vararg notes: Note): ShortArray {
        val totalMs = notes.maxOf { it.startMs + it.durMs }
        // Milliseconds convert with integer truncation: 60 ms gives 60*44100/1000 = 2646 samples.
        val samples = totalMs * SAMPLE_RATE / 1000
        val out = ShortArray(samples)
        for (note in notes) {
            val start = note.startMs * SAMPLE_RATE / 1000
            val len = note.durMs * SAMPLE_RATE / 1000
            val freqEnd = note.freqEnd ?: note.freq
            // Phase counts cycles and advances by freq/SAMPLE_RATE each sample, so a sweep stays
            // continuous with no jumps.
            var phase = 0.0
            // 噪声种子由频率决定，保证同一音符每次合成结果一致
            var noiseState = (note.freq * 7.0).toInt() or 1
            var smoothNoise = 0.0
            for (i in 0 until len) {
                val idx = start + i
                if (idx >= out.size) break
                // t runs from 0 up to just under 1 across the note and drives both the sweep and
                // the decay.
                val t = i.toDouble() / len
                // HIT's low note sweeps 120 to 62 Hz, passing 91 Hz halfway.
                val freq = note.freq + (freqEnd - note.freq) * t
                val raw = when (note.wave) {
                    Wave.TRIANGLE -> {
                        phase += freq / SAMPLE_RATE
                        // Dropping the integer part wraps phase into [0, 1).
                        phase -= phase.toInt()
                        // Phase 0 gives 1, phase 0.5 gives -1 and phase near 1 returns to 1.
                        4 * abs(phase - 0.5) - 1
                    }
                    Wave.SAW -> {
                        phase += freq / SAMPLE_RATE
                        phase -= phase.toInt()
                        2 * phase - 1
                    }
                    Wave.NOISE -> {
                        // This linear congruential step wraps on Int overflow; seed for 1800 Hz is
                        // 12600 or 1 = 12601.
                        noiseState = noiseState * 1103515245 + 12345
                        // Bits 16 to 30 give 0 to 32767, mapped to about [-1, 1).
                        val rnd = ((noiseState ushr 16) and 0x7FFF) / 16384.0 - 1.0
                        smoothNoise = smoothNoise * 0.35 + rnd * 0.65 // 轻度低通，别太刺耳
                        smoothNoise
                    }
                }
                // 音符开头约 4ms 的淡入，避免爆音
                val attack = (i / 176.4).coerceAtMost(1.0)
                // Peak magnitude is volume times 32767, reached only after the attack ramp and
                // before decay lowers it.
                val value = (raw * exp(-note.decay * t) * attack * note.volume * Short.MAX_VALUE).toInt()
                // The sum is an Int, so overlapping notes cannot wrap; they are clamped to the
                // Short range instead.
                val mixed = out[idx] + value
                out[idx] = mixed.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            }
        }
        return out
    }

    private companion object {
        /**
         * One rate serves synthesis, the AudioFormat and the sleep length, so they must change
         * together.
         */
        const val SAMPLE_RATE = 44100
    }
}
