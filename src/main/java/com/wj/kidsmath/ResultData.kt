package com.wj.kidsmath

import com.wj.kidsmath.engine.WrongItem

/**
 * Result summary: correct out of total, elapsed seconds, best text, wrong items and a celebrate
 * flag.
 */
data class ResultData(
    val title: String,
    val stars: String,
    val correct: Int,
    val total: Int,
    val elapsedSec: Long,
    val bestText: String,
    val wrong: List<WrongItem>,
    val celebrate: Boolean,
)
