/*
 * Copies each emitted device code, null included, into a Compose MutableState, replacing the
 * previous value.
 */
package app.valderio.karoo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class DeviceCodeCollector(
    private val deviceCodeState: MutableState<String?>
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        deviceCodeState.value = value
    }
}
