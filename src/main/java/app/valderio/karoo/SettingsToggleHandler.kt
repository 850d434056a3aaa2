/*
 * Handles a toggle of the enabled flag by copying the current settings with the new value,
 * launching the save in the given scope, and updating the shared state at once without waiting for
 * the save.
 */
package app.valderio.karoo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SettingsToggleHandler(
    private val settingsState: MutableState<ValdeRioSettings>,
    private val scope: CoroutineScope,
    private val activity: MainActivity
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        val updated = settingsState.value.copy(enabled = enabled)
        scope.launch { saveSettings(activity, updated) }
        settingsState.value = updated
    }
}
