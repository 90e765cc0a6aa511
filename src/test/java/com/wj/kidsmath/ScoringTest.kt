/*
 * Pins the score titles, the star cut-off at 0.6, time formatting with negative seconds shown as
 * zero, and the new-best comparison.
 */
package com.wj.kidsmath

import com.wj.kidsmath.engine.Scoring
import org.junit.Assert.assertEquals
import org.junit.Test

class ScoringTest {
    @Test
    fun cutOffsAndTime() {
        assertEquals("🎉 全部答对！", Scoring.title(1.0))
        assertEquals("🌟 真棒！", Scoring.title(0.8))
        assertEquals("⭐", Scoring.stars(0.6))
        assertEquals("🌱", Scoring.stars(0.59))
        assertEquals("2:05", Scoring.formatTime(125))
        assertEquals("0:00", Scoring.formatTime(-3))
        assertEquals(true, Scoring.isNewBest(1, 10, 0, 0))
        // 8 of 10 equals 4 of 5, so a tie is not a new best.
        assertEquals(false, Scoring.isNewBest(8, 10, 4, 5))
        assertEquals(true, Scoring.isNewBest(9, 10, 4, 5))
    }
}
