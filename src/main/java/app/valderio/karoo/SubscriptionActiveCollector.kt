/*
 * Writes each emitted subscription flag into a Compose MutableState, so readers get the most
 * recent true or false.
 */
package app.valderio.karoo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class SubscriptionActiveCollector(
    private val subscriptionActiveState: MutableState<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        subscriptionActiveState.value = value
    }
}
