package app.valderio.karoo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PortChangeHandler(
    private val settingsState: MutableState<ValdeRioSettings>,
    private val scope: CoroutineScope,
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Empty or non-numeric text is ignored: nothing is saved and the state stays unchanged.
        val updated = settingsState.value.copy(port = value.toIntOrNull() ?: return)
        scope.launch { saveSettings(activity, updated) }
        settingsState.value = updated
    }
}
