/*
 * Exposes the sound switch from a preferences flow; each collect call collects upstream anew
 * through a fresh SoundFlowCollector.
 */
package com.wj.kidsmath.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SoundFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SoundFlowCollector(collector))
    }
}
