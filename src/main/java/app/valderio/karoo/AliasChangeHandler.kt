/*
 * Acts as a string callback that puts a new alias into the shared settings state and saves it
 * through saveSettings.
 */
package app.valderio.karoo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AliasChangeHandler(
    private val settingsState: MutableState<ValdeRioSettings>,
    private val scope: CoroutineScope,
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(value: String) {
        val updated = settingsState.value.copy(alias = value)
        scope.launch { saveSettings(activity, updated) }
        // The state changes without waiting for the launched save.
        settingsState.value = updated
    }
}
