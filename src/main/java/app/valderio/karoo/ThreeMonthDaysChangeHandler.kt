package app.valderio.karoo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ThreeMonthDaysChangeHandler(
    private val settingsState: MutableState<ValdeRioSettings>,
    private val scope: CoroutineScope,
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Empty or non-integer text is ignored, leaving both stored and shown settings unchanged.
        val updated = settingsState.value.copy(threeMonthDays = value.toIntOrNull() ?: return)
        scope.launch { saveSettings(activity, updated) }
        settingsState.value = updated
    }
}
