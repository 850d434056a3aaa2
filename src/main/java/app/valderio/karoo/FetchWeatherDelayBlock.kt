package app.valderio.karoo

import kotlinx.coroutines.delay

internal class FetchWeatherDelayBlock(
    private val extension: ValdeRioExtension,
    private val alert: String,
) {
    suspend operator fun invoke() {
        // Clear the forced alert after five minutes unless it has been replaced meanwhile
        delay(300_000L)
        // Alerts are compared by value, so an equal alert set again in the meantime is still
        // cleared.
        if (extension._forcedAlertFlow.value == alert) extension._forcedAlertFlow.value = null
    }
}
