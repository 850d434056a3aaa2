/*
 * Renders a forced alert message as a single full-width Glance image. createAlertBitmap draws the
 * text into a bitmap of viewWidthPx by alertHeightPx pixels, and the image shows it across the
 * full width at alertHeightDp height.
 */
package app.valderio.karoo.datatypes

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.BitmapImageProvider
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height

internal class ValdeRioAlertContent(
    private val forcedAlert: String,
    private val viewWidthPx: Int,
    private val alertHeightPx: Int,
    private val alertHeightDp: Float,
) {
    @Composable
    operator fun invoke() {
        Image(
            provider = BitmapImageProvider(createAlertBitmap(forcedAlert,
                viewWidthPx, alertHeightPx)),
            contentDescription = null,
            modifier = GlanceModifier.fillMaxWidth()
                .height(alertHeightDp.dp)
        )
    }

}
