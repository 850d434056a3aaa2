package app.valderio.karoo

import kotlinx.coroutines.flow.FlowCollector

/**
 * This Flow Collector implementation always stores the latest emitted non-null Int into the `_paymentTypeFlow` [MutableStateFlow] in [ValdeRioExtension].
 */
internal class PaymentTypeFlowCollector(
    private val extension: ValdeRioExtension,
) : FlowCollector<Int?> {

    /**
     * Null values are dropped, so the flow keeps its previous value instead of being reset.
     */
    override suspend fun emit(value: Int?) {
        value?.also { extension._paymentTypeFlow.value = it }
    }
}
