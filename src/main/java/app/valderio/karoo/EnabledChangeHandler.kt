/*
 * A boolean callback that sets the enabled flag in the shared settings state and stores the copy
 * with saveSettings.
 */
package app.valderio.karoo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class EnabledChangeHandler(
    private val settingsState: MutableState<ValdeRioSettings>,
    private val scope: CoroutineScope,
    private val activity: MainActivity,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        val updated = settingsState.value.copy(enabled = enabled)
        // The save receives this copy, not any later state value.
        scope.launch { saveSettings(activity, updated) }
        settingsState.value = updated
    }
}
