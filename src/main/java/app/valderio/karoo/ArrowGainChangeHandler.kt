package app.valderio.karoo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ArrowGainChangeHandler(
    private val settingsState: MutableState<ValdeRioSettings>,
    private val scope: CoroutineScope,
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(value: String) {
        // toFloatOrNull accepts forms such as "1e2", "NaN" and "Infinity"; other text is ignored,
        // so nothing is saved.
        val updated = settingsState.value.copy(
            arrowGain = value.toFloatOrNull() ?: return
        )
        scope.launch { saveSettings(activity, updated) }
        settingsState.value = updated
    }
}
