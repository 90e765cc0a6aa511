package com.wj.kidsmath.engine

/**
 * 掉落累计结果：[progress] 为累计后保留的余数（0..interval-1），[dropped] 为本轮掉落数。
 */
data class DropResult(val progress: Int, val dropped: Int)
