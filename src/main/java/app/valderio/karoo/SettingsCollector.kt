/*
 * Replaces the held settings with each emitted ValdeRioSettings value, so state readers get the
 * latest emission.
 */
package app.valderio.karoo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class SettingsCollector(
    private val settingsState: MutableState<ValdeRioSettings>
) : FlowCollector<ValdeRioSettings> {
    override suspend fun emit(value: ValdeRioSettings) {
        settingsState.value = value
    }
}
