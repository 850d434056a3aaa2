/*
 * Handles each location update. It marks that a location is known, updates the heading when the
 * event carries one, and starts a weather fetch for the new coordinates when the extension reports
 * that one is due.
 */
package app.valderio.karoo

import io.hammerhead.karooext.models.OnLocationChanged
import kotlinx.coroutines.launch

internal class LocationChangedHandler(
    private val extension: ValdeRioExtension
) : Function1<OnLocationChanged, Unit> {
    override fun invoke(event: OnLocationChanged) {
        extension._hasLocationFlow.value = true
        event.orientation?.let { extension._headingFlow.value = it.toFloat() }
        if (extension.shouldFetch()) {
            // The coordinates are stored synchronously. The fetch then runs in the service scope,
            // and this method returns without waiting for it.
            extension.lastFetchLat = event.lat
            extension.lastFetchLon = event.lng
            extension.serviceScope.launch { extension.fetchWeather(event.lat, event.lng) }
        }
    }
}
