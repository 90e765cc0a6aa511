/*
 * Maps a round's correct rate (0 to 1) to a title and a star string with the same 1.0/0.8/0.6
 * cut-offs, formats elapsed seconds, and checks a result against a stored best.
 */
package com.wj.kidsmath.engine

/**
 * 结算页的纯展示计算：评语称号、星级档位、用时格式化、最佳刷新判定。
 */
object Scoring {

    /** 评语称号，按正确率分档。 */
    fun title(pct: Double): String = when {
        pct >= 1.0 -> "🎉 全部答对！"
        pct >= 0.8 -> "🌟 真棒！"
        pct >= 0.6 -> "👍 不错哦"
        else -> "💪 继续加油！"
    }

    /** 星级档位。 */
    fun stars(pct: Double): String = when {
        pct >= 1.0 -> "⭐⭐⭐"
        pct >= 0.8 -> "⭐⭐"
        pct >= 0.6 -> "⭐"
        else -> "🌱"
    }

    /** 用时格式化为 m:ss，负数按 0 处理。 */
    fun formatTime(seconds: Long): String {
        val s = if (seconds < 0) 0 else seconds
        val m = (s / 60).toString()
        val r = s % 60
        // Pads seconds to two digits, so 125 gives 2:05.
        val rs = if (r < 10) "0$r" else "$r"
        return "$m:$rs"
    }

    /**
     * 判定是否刷出新纪录：历史无记录（bestTotal<=0）算新纪录；
     * 否则本次正确率严格大于历史最佳才算刷新。
     */
    fun isNewBest(
        correct: Int,
        total: Int,
        bestCorrect: Int,
        bestTotal: Int,
    ): Boolean {
        if (bestTotal <= 0) return true
        // A tie is not a new best: 8/10 against 4/5 gives false.
        return correct.toDouble() / total.toDouble() > bestCorrect.toDouble() / bestTotal.toDouble()
    }
}
