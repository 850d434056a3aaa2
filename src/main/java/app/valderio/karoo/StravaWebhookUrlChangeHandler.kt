/*
 * Turns each edit of the webhook URL field into a new settings snapshot, saved in the background
 * and shown at once.
 */
package app.valderio.karoo

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class StravaWebhookUrlChangeHandler(
    private val settingsState: MutableState<ValdeRioSettings>,
    private val scope: CoroutineScope,
    private val activity: MainActivity
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Text is stored unvalidated; an empty string is kept as given.
        val updated = settingsState.value.copy(
            stravaWebhookUrl = value
        )
        // The save is not awaited, so the state below updates before the write finishes.
        scope.launch { saveSettings(activity, updated) }
        settingsState.value = updated
    }
}
