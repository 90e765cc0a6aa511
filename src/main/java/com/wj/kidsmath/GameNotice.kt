package com.wj.kidsmath

/**
 * Content of a notice: an emoji, a title and several text lines.
 */
data class GameNotice(
    val emoji: String,
    val title: String,
    val lines: List<String>,
)
