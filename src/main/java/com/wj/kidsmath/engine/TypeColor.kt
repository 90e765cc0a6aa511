/*
 * Fixed set of six colour constants used to tag question types.
 */
package com.wj.kidsmath.engine

/**
 * 题型色。
 */
enum class TypeColor {
    CORAL,
    SKY,
    SUN,
    GRAPE,
    PINK,
    MINT,
}
