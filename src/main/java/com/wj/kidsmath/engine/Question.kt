package com.wj.kidsmath.engine

/** 题目模型：text 展示文本，answer 正确数字。*/
data class Question(
    val text: String,
    val answer: Int
)
