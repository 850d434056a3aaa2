/*
 * Writes each emitted payment type integer into a Compose MutableState, keeping only the latest
 * emission.
 */
package app.valderio.karoo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class PaymentTypeCollector(
    private val paymentTypeState: MutableState<Int>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        paymentTypeState.value = value
    }
}
