/*
 * Turns each preferences snapshot into the sound switch and passes it downstream, one emission per
 * snapshot, so repeated values are not filtered out.
 */
package com.wj.kidsmath.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SoundFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Sound is on when nothing has been stored yet.
        downstream.emit(value[Prefs.Keys.SOUND] ?: true)
    }
}
