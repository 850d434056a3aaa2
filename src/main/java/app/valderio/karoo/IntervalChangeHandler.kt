package app.valderio.karoo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class IntervalChangeHandler(
    private val settingsState: MutableState<ValdeRioSettings>,
    private val scope: CoroutineScope,
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Empty text, non-numeric text or values beyond Int range are ignored, leaving state and
        // storage unchanged.
        val updated = settingsState.value.copy(interval = value.toIntOrNull() ?: return)
        scope.launch { saveSettings(activity, updated) }
        settingsState.value = updated
    }
}
