package com.wj.kidsmath

/**
 * Classifies a Feedback message as a success, a failure or a hint.
 */
enum class FeedbackKind { OK, BAD, HINT }
