package com.wj.kidsmath.engine

/**
 * 结算错题列表的单条：text 题面文字，answer 正确答案，your 作答内容。
 */
data class WrongItem(
    val text: String,
    val answer: Int,
    val your: String,
)
