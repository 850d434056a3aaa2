/*
 * Suspendable call object that runs one weather fetch for a coordinate. It combines the given
 * location, quint and settings with the extension's client, device model, view size, wind history,
 * temperature units and payment type.
 */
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
     * An empty wind history is sent as null, not as an empty track. Units and feature level are
     * read from their flows when the call runs.
     */
    suspend operator fun invoke() =
        extension.client.fetch(
            service           = extension.karooSystem,
            lat               = lat,
            lon               = lon,
            appId             = quint,
            deviceId          = extension.deviceModel,
            settings          = settings,
            radarSize         = extension.currentViewSize,
            track             = extension.windHistory.ifEmpty { null },
            tempUnits         = extension._tempUnitsFlow.value,
            radarFeatureLevel = extension._paymentTypeFlow.value,
        )
}
