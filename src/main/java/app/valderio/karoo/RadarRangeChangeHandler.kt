package app.valderio.karoo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RadarRangeChangeHandler(
    private val settingsState: MutableState<ValdeRioSettings>,
    private val scope: CoroutineScope,
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Input outside Int range, blank or non-numeric is ignored, so nothing is saved.
        val updated = settingsState.value.copy(
            radarRangeMetres = value.toIntOrNull() ?: return
        )
        // The launched save writes this snapshot, not a later re-read of the state.
        scope.launch { saveSettings(activity, updated) }
        settingsState.value = updated
    }
}
