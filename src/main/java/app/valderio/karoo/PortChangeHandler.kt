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
        // toInt throws NumberFormatException on empty or non-numeric text, before any save or
        // state change happens.
        val updated = settingsState.value.copy(port = value.toInt())
        scope.launch { saveSettings(activity, updated) }
        settingsState.value = updated
    }
}
