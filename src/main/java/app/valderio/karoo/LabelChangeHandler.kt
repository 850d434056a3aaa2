/*
 * A string callback that copies the current settings with a new label, persists that copy in the
 * given scope and publishes it as state.
 */
package app.valderio.karoo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LabelChangeHandler(
    private val settingsState: MutableState<ValdeRioSettings>,
    private val scope: CoroutineScope,
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(value: String) {
        val updated = settingsState.value.copy(label = value)
        scope.launch { saveSettings(activity, updated) }
        settingsState.value = updated
    }
}
