/*
 * A string callback that stores a new nickname in the shared settings state, keeping empty text as
 * it is.
 */
package app.valderio.karoo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NicknameChangeHandler(
    private val settingsState: MutableState<ValdeRioSettings>,
    private val scope: CoroutineScope,
    private val activity: MainActivity,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Every other field comes from the state as it stands at call time.
        val updated = settingsState.value.copy(nickname = value)
        scope.launch { saveSettings(activity, updated) }
        settingsState.value = updated
    }
}
