package com.wj.kidsmath

/**
 * Choice of input method, either KEYPAD or KEYBOARD.
 */
enum class InputMode { KEYPAD, KEYBOARD }
