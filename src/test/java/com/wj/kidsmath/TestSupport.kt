/*
 * Helpers shared by the tests that start MainActivity.
 */
package com.wj.kidsmath

import androidx.lifecycle.ViewModelProvider

/** The activity's own GameViewModel, the one its screen shows. */
val MainActivity.vm: GameViewModel get() = ViewModelProvider(this)[GameViewModel::class.java]
