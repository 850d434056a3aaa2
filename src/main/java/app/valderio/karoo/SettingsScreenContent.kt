package app.valderio.karoo

import androidx.compose.runtime.Composer

private class SettingsScreenContent(
    private val activity: MainActivity
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Nothing changed and recomposition may be skipped
        if (changed and 0xb == 2 && composer.skipping) {
            // Skipping has to close the current group so the composer's group structure stays
            // balanced.
            composer.skipToGroupEnd()
            return
        }

        activity.SettingsScreen(activity, composer, 72)
    }
}
