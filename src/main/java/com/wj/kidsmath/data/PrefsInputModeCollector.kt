/*
 * Forwards every Preferences value downstream as its INPUT_MODE entry, or null when the key is
 * absent; repeats are not filtered.
 */
package com.wj.kidsmath.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class PrefsInputModeCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[Prefs.Keys.INPUT_MODE])
    }
}
