package app.valderio.karoo

import kotlinx.coroutines.flow.FlowCollector

/**
 * This Flow Collector implementation always stores the latest emitted [ValdeRioSettings] into [ValdeRioExtension]
 */
internal class CurrentSettingsCollector(
    private val extension: ValdeRioExtension,
) : FlowCollector<ValdeRioSettings> {

    /**
     * Each emission overwrites the stored settings without comparison, so the latest value always
     * wins.
     */
    override suspend fun emit(value: ValdeRioSettings) {
        extension.currentSettings = value
    }
}
