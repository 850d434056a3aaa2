/*
 * Applies edited tree canopy text to a settings copy, saves that copy in the background and shows
 * it immediately.
 */
package app.valderio.karoo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class TreeCanopyChangeHandler(
    private val settingsState: MutableState<ValdeRioSettings>,
    private val scope: CoroutineScope,
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(value: String) {
        // The text is stored unparsed, so empty or non-numeric input is saved too.
        val updated = settingsState.value.copy(
            treeCanopyMetres = value,
        )
        scope.launch { saveSettings(activity, updated) }
        settingsState.value = updated
    }
}
