/*
 * Adapts a flow of navigation states into a flow of the current screen, one emission per source
 * value.
 */
package org.privaza.app

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import org.privaza.app.ui.NavigationState
import org.privaza.app.ui.Screen

inline class CurrentScreenFlow(private val source: Flow<NavigationState?>) : Flow<Screen?> {
    override suspend fun collect(collector: FlowCollector<Screen?>) {
        source.collect {
            // A null state becomes a null screen rather than being skipped.
            collector.emit(it?.current)
        }
    }
}
