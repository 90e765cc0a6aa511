package com.wj.kidsmath

/**
 * The five top-level screens, one of which is shown at a time.
 */
enum class Screen { HOME, PRACTICE, RESULT, BATTLE, CATALOG }
