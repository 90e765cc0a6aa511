package com.wj.kidsmath

/**
 * Pairs a message text with a kind that classifies it as OK, BAD or HINT.
 */
data class Feedback(val text: String, val kind: FeedbackKind)
