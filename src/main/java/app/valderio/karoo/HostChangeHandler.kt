/*
 * A string callback that replaces the host in the shared settings state and saves the result with
 * saveSettings, applying no checks to the text.
 */
package app.valderio.karoo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class HostChangeHandler(
    private val settingsState: MutableState<ValdeRioSettings>,
    private val scope: CoroutineScope,
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(value: String) {
        val updated = settingsState.value.copy(host = value)
        scope.launch { saveSettings(activity, updated) }
        settingsState.value = updated
    }
}
