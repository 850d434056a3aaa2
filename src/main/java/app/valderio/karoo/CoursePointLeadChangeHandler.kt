package app.valderio.karoo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class CoursePointLeadChangeHandler(
    private val settingsState: MutableState<ValdeRioSettings>,
    private val scope: CoroutineScope,
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Empty or non-numeric text is ignored: nothing is saved or changed.
        val updated = settingsState.value.copy(coursePointLeadMetres = value.toIntOrNull() ?: return)
        // The save is handed the new snapshot and is not awaited, so state updates immediately.
        scope.launch { saveSettings(activity, updated) }
        settingsState.value = updated
    }
}
