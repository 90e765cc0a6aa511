/*
 * Maps each upstream Preferences snapshot to its INPUT_MODE entry by collecting through
 * PrefsInputModeCollector, emitting null when unset.
 */
package com.wj.kidsmath.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PrefsInputModeFlow(private val flow: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(PrefsInputModeCollector(collector))
    }
}
