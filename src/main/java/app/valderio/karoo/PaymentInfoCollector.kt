/*
 * Stores each emitted payment info string, null included, in a Compose MutableState, overwriting
 * the last value.
 */
package app.valderio.karoo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

private class PaymentInfoCollector(
    private val paymentInfoState: MutableState<String?>
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        paymentInfoState.value = value
    }
}
