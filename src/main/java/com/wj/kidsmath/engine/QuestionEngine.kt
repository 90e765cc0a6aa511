/*
 * Produces arithmetic practice questions, each a text expression plus its integer answer, for
 * every MathType. `generate` dispatches to one parameterised generator per type. `build` returns a
 * batch. Multiplication and division batches are dealt from a finite pool of table × factor pairs,
 * reshuffled on each pass. Other types are generated independently and then shuffled. All
 * randomness comes from the passed `Random`, so a seeded instance reproduces the same questions.
 * The object holds only constant ranges and no mutable state.
 */
package com.wj.kidsmath.engine

import kotlin.random.Random

/**
 * 题目引擎：为 7 种题型随机生成题目。
 *
 * 设计要点：
 *  - 每种题型都是参数化随机生成，没有固定题库；
 *  - 乘除题从所选表构成的题池中发牌，只做轻量去重（新一轮开头不与上一题相同）；
 *  - 乘除表只取去重后 ≥ 2 的值，没有可用表时退回 2..9。
 */
object QuestionEngine {

    /**
     * Second operand for multiplication and division questions, and the quotient range in
     * division, 2 through 9 inclusive.
     */
    private val FACTOR_RANGE = 2..9
    /**
     * Used by `genMult`, `genDiv` and the pools used by `build` when `usableTables` leaves nothing.
     */
    private val FALLBACK_TABLES = (2..9).toList()

    // 闭区间随机数，min/max 顺序颠倒时自动交换。
    private fun ri(random: Random, min: Int, max: Int) =
        random.nextInt(minOf(min, max), maxOf(min, max) + 1)

    /**
     * Throws on an empty list, so callers must pass a list that has already been through `ifEmpty
     * { FALLBACK_TABLES }`.
     */
    private fun pick(random: Random, tables: List<Int>) =
        tables[random.nextInt(tables.size)]

    /**
     * Drops duplicates and anything below 2, keeping first-seen order; for example [3, 3, 1, 5]
     * gives [3, 5]. There is no upper bound, so 12 passes through.
     */
    fun usableTables(tables: List<Int>): List<Int> = tables.distinct().filter { it >= FACTOR_RANGE.first }

    /**
     * 生成一道指定题型的题目。
     *
     * @param tables 乘除题用到的表（无可用表则降级到 2..9）。
     */
    fun generate(type: MathType, tables: List<Int>, random: Random = Random.Default): Question {
        return when (type) {
            MathType.ADD10 -> genAdd10(random)
            MathType.ADD20 -> genAdd20(random)
            MathType.TWO_ONE -> genTwoOne(random)
            MathType.TWO_TWO -> genTwoTwo(random)
            MathType.MULT -> genMult(random, tables)
            MathType.DIV -> genDiv(random, tables)
            MathType.CHAIN -> genChain(random)
        }
    }

    /** 批量出题；乘除题从题池发牌并做相邻去重。 */
    fun build(type: MathType, count: Int, tables: List<Int>, random: Random = Random.Default): List<Question> {
        // Zero or negative counts give an empty list for every type.
        if (count <= 0) return emptyList()
        return when (type) {
            // If no table survives `usableTables`, the pools fall back to the tables 2..9.
            MathType.MULT -> deal(multPool(tables), count, random)
            MathType.DIV -> deal(divPool(tables), count, random)
            else -> generateSequence { generate(type, tables, random) }
                .take(count)
                .toMutableList().also { shuffle(it, random) }  // 其余题型随机生成，外加一次 shuffle 打散序列
        }
    }

    // Fisher-Yates 洗牌。
    private fun shuffle(qs: MutableList<Question>, random: Random) {
        for (i in qs.size - 1 downTo 1) {
            // `j` ranges over 0..i inclusive, which gives each permutation equal probability.
            val j = random.nextInt(i + 1)
            // Swap idiom: `qs[j]` is read as the right-hand value first, then `also` overwrites
            // `qs[j]` with the old `qs[i]`, and finally that read value is stored in `qs[i]`.
            qs[i] = qs[j].also { qs[j] = qs[i] }
        }
    }

    // 乘法题池：每个可用表 × 2..9。
    private fun multPool(tables: List<Int>): List<Question> {
        val t = usableTables(tables).ifEmpty { FALLBACK_TABLES }
        val pool = mutableListOf<Question>()
        // Each usable table contributes eight questions, so tables [3, 7] give a 16-question pool.
        for (a in t) for (b in FACTOR_RANGE) {
            pool.add(Question("$a × $b", a * b))
        }
        return pool
    }

    private fun divPool(tables: List<Int>): List<Question> {
        val t = usableTables(tables).ifEmpty { FALLBACK_TABLES }
        val pool = mutableListOf<Question>()
        for (a in t) for (b in FACTOR_RANGE) {
            // Built from the product so the division is always exact; for example a = 6, b = 4
            // gives "24 ÷ 6" with answer 4.
            pool.add(Question("${a * b} ÷ $a", b))
        }
        return pool
    }

    // 把池洗牌后循环取到 count 道，每次重新 shuffle 避免周期性重复。
    private fun deal(pool: List<Question>, count: Int, random: Random): List<Question> {
        // Without this guard the loop below could never grow `out` and would not terminate.
        if (pool.isEmpty()) return emptyList()
        val out = mutableListOf<Question>()
        while (out.size < count) {
            // Each pass is a full permutation, so no question repeats within a pass. With an
            // 8-question pool and count 20, passes contribute 8, 8 and then 4.
            val round = pool.shuffled(random).toMutableList()
            // Only the seam between passes is checked: if the new pass would start with the
            // question just dealt, that first entry is swapped away. A one-question pool cannot
            // avoid the repeat.
            if (out.isNotEmpty() && round.size > 1 && round[0] == out.last()) {
                // Picks a random index in 1..size-1, so the swapped-in question is always
                // different from the one at index 0.
                val swap = 1 + random.nextInt(round.size - 1)
                round[0] = round[swap].also { round[swap] = round[0] }
            }
            // The last pass is truncated so the result has exactly `count` questions.
            out.addAll(round.take(count - out.size))
        }
        return out
    }

    // ─── 具体生成器 ────────────────────────────

    /** 10 以内加减：加法、减法各一半概率。 */
    fun genAdd10(random: Random = Random.Default): Question {
        return if (random.nextDouble() < 0.5) {
            val a = ri(random, 1, 9)
            // Limits b so that the sum stays at or below 10; for example a = 7 allows b only in
            // 1..3.
            val b = ri(random, 1, 10 - a)              // 和 ≤ 10
            Question("$a + $b", a + b)
        } else {
            val a = ri(random, 2, 10)
            // c may equal a, so answers range from 0 to 10 and are never negative.
            val c = ri(random, 0, a)
            Question("$a - $c", a - c)
        }
    }

    /** 20 以内加减：加法、减法各一半概率。 */
    fun genAdd20(random: Random = Random.Default): Question {
        return if (random.nextDouble() < 0.5) {
            val a = ri(random, 2, 9)
            val b = ri(random, 2, 9)
            Question("$a + $b", a + b)
        } else {
            val a = ri(random, 2, 20)
            val c = ri(random, 0, a)
            Question("$a - $c", a - c)
        }
    }

    /** 两位数 ± 一位数；减法约一半不退位，其余退位。 */
    fun genTwoOne(random: Random = Random.Default): Question {
        return if (random.nextDouble() < 0.5) {
            val a = ri(random, 10, 90)
            val b = ri(random, 1, 9)
            Question("$a + $b", a + b)
        } else {
            val a = ri(random, 10, 99)
            val y = a % 10
            // 差必须 ≤ a 且 ≥ 0。
            val noBorrow = random.nextDouble() < 0.5 && y >= 1
            // Splits on the units digit y. If `noBorrow` holds, b ≤ y and there is no borrow (43 −
            // 2). Otherwise, when y < 9, b exceeds y and forces a borrow (43 − 7). When y = 9, any
            // b from 1 to 9 is taken. For a = 10, y = 0 gives b in 1..9, so the difference stays
            // at least 1.
            val b = if (noBorrow && y >= 1) ri(random, 1, y) else if (y < 9) ri(random, y + 1, 9) else ri(random, 1, 9)
            Question("$a - $b", a - b)
        }
    }

    /** 两位数 ± 两位数：和不超过 99，差为正。 */
    fun genTwoTwo(random: Random = Random.Default): Question {
        return if (random.nextDouble() < 0.5) {
            val a = ri(random, 11, 89)
            // Because a ≤ 89, the upper bound 99 − a is at least 10, so the range is never
            // reversed and the sum is at most 99.
            val b = ri(random, 10, 99 - a)
            Question("$a + $b", a + b)
        } else {
            val a = ri(random, 21, 99)
            // Because a ≥ 21, b ≤ a − 1 keeps the difference at least 1 and both operands
            // two-digit.
            val b = ri(random, 11, a - 1)
            Question("$a - $b", a - b)
        }
    }

    /** 乘法：选表 × 随机一个因数 2..9。 */
    fun genMult(random: Random = Random.Default, tables: List<Int>): Question {
        // Recomputed on every call; with no usable table, any of 2..9 can be chosen.
        val t = usableTables(tables).ifEmpty { FALLBACK_TABLES }
        val a = pick(random, t)
        val b = ri(random, FACTOR_RANGE.first, FACTOR_RANGE.last)
        return Question("$a × $b", a * b)
    }

    /** 除法：积 ÷ 表 = 因数（绝不出现小数）。 */
    fun genDiv(random: Random = Random.Default, tables: List<Int>): Question {
        val t = usableTables(tables).ifEmpty { FALLBACK_TABLES }
        val a = pick(random, t)
        val b = ri(random, FACTOR_RANGE.first, FACTOR_RANGE.last)
        return Question("${a * b} ÷ $a", b)
    }

    /** 混合运算：两步 +/-，结果始终 20 以内非负。 */
    fun genChain(random: Random = Random.Default): Question {
        val a = ri(random, 1, 18)
        val plus1 = random.nextDouble() < 0.5
        val b: Int
        val subtotal = if (plus1) {
            // a ≤ 18 makes 20 − a at least 2, so the subtotal lands between a + 1 and 20.
            b = ri(random, 1, maxOf(20 - a, 1))
            a + b
        } else {
            // b ≤ a − 1 keeps the subtotal at least 1, which the second subtraction step relies
            // on.
            b = ri(random, 0, a - 1)
            a - b
        }
        val plus2 = random.nextDouble() < 0.5
        val c: Int
        val total = if (plus2) {
            // When the subtotal is already 20, c becomes 0 and the question shows "+ 0".
            c = if (subtotal < 20) ri(random, 1, 20 - subtotal) else 0
            subtotal + c
        } else {
            // The subtotal is at least 1 on both branches, so this range is valid and the total is
            // at least 0; for example 7 − 3 − 2 = 2.
            c = ri(random, 1, subtotal)
            subtotal - c
        }
        // The expression is read left to right, and the answer is the running total computed
        // above.
        return Question("$a ${if (plus1) "+" else "-"} $b ${if (plus2) "+" else "-"} $c", total)
    }
}
