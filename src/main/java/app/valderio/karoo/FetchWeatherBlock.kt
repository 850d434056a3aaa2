package app.valderio.karoo

internal class FetchWeatherBlock(
    private val extension: ValdeRioExtension,
    private val lat: Double,
    private val lon: Double,
    private val quint: String,
    private val settings: ValdeRioSettings,
    private val battery: Int?,
) {
    /**
     * An empty wind history is sent as null. Units and payment type are read from their flows at
     * each call, not when the block is built.
     */
    suspend operator fun invoke() =
        extension.client.fetch(
            karooSystem      = extension.karooSystem,
            lat              = lat,
            lon              = lon,
            quintant         = quint,
            deviceModel      = extension.deviceModel,
            settings         = settings,
            viewSize         = extension.currentViewSize,
            battery          = battery,
            windHistoryJson  = extension.windHistory.ifEmpty { null },
            currentTempUnits = extension._tempUnitsFlow.value,
            paymentType      = extension._paymentTypeFlow.value,
        )
}
