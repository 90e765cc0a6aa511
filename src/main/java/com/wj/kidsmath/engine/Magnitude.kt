/*
 * Scales raw numbers by a power of ten that grows with area depth and prints them with 万, 亿 or 万亿
 * units. multiplier caps the exponent at MAX_EXP, so areas 1, 2 and 3 give 10^5 to 10^7, and area
 * 4 or deeper gives 10^8. scaled, format and label all route through formatScaled, which picks the
 * unit band and lets formatUnit cut the value to one decimal.
 */
package com.wj.kidsmath.engine

/**
 * 随区域深度放大的数值量级。
 *
 * 乘数 = 10^(area + 4)，area 至少按 1 计（即最小 10^5），指数以 [MAX_EXP] 封顶。
 * 格式化时按 万 / 亿 / 万亿 切档，保留至多一位小数。
 */
object Magnitude {

    /** 每深一个区域的指数增量。 */
    private const val EXP_PER_AREA = 1

    /** 基础指数；area=1 时乘数 = 10^BASE_EXP。 */
    private const val BASE_EXP = 5

    /** 指数封顶。 */
    private const val MAX_EXP = 8

    private const val UNIT_WAN = 10_000L
    private const val UNIT_YI = UNIT_WAN * 10_000L
    /**
     * 万亿 is 10^12, so every band stays far inside the Long range.
     */
    private const val UNIT_WANYI = UNIT_YI * UNIT_WAN

    /** [area] 区域的乘数；`area < 1` 按 1 处理。 */
    fun multiplier(area: Int): Long = pow10((area.coerceAtLeast(1) + 4).coerceAtMost(MAX_EXP))

    /** 原始值放在 [area] 区域下的等价量级。 */
    fun scaled(raw: Int, area: Int): Long = raw * multiplier(area)

    /** 原始值 → 格式化的等价字符串。 */
    fun format(raw: Int, area: Int): String = formatScaled(scaled(raw, area))

    /** 区域乘数标签，例如 `×10万`（area=1 时）。 */
    fun label(area: Int): String = "×${formatScaled(multiplier(area))}"

    /**
     * 把已缩放的 [value] 格式化成短串：
     * - `< 0` → 加 "-" 前缀；
     * - `< 1 万` → 原值（如 `1234`、`9999`）；
     * - `[1 万, 1 亿)` → `N.N万`，小数为 0 时省略（如 `5万`、`12.3万`）；
     * - `[1 亿, 1 万亿)` → `N.N亿`；
     * - `≥ 1 万亿` → `N.N万亿`。
     */
    fun formatScaled(value: Long): String = when {
        value == 0L -> "0"
        value < 0L -> "-" + formatScaled(-value)
        value < UNIT_WAN -> value.toString()
        value < UNIT_YI -> formatUnit(value, UNIT_WAN, "万")
        value < UNIT_WANYI -> formatUnit(value, UNIT_YI, "亿")
        else -> formatUnit(value, UNIT_WANYI, "万亿")
    }

    private fun formatUnit(value: Long, unit: Long, suffix: String): String {
        val integer = value / unit
        // Example: 123456 with unit 10000 gives 12 and 3456*10/10000 = 3, so the result is 12.3万.
        val frac = (value % unit) * 10L / unit   // 一位小数（0..9，向下截断）
        return if (frac == 0L) "$integer$suffix" else "$integer.$frac$suffix"
    }

    /** 整数幂（调用方负责封顶指数）。 */
    private fun pow10(exp: Int): Long {
        // The only caller passes an exponent of at most 8, so v cannot overflow.
        var v = 1L
        repeat(exp) { v *= 10L }
        return v
    }
}
