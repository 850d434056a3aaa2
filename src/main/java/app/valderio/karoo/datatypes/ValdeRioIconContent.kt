/*
 * Shows an icon bitmap that the caller has already drawn as a square Glance image, iconSizeDp on
 * each side, without resizing or redrawing the bitmap here.
 */
package app.valderio.karoo.datatypes

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.BitmapImageProvider
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.layout.size

internal class ValdeRioIconContent(
    private val iconBitmap: Bitmap,
    private val iconSizeDp: Float,
) {
    @Composable
    operator fun invoke() {
        Image(
            provider = BitmapImageProvider(iconBitmap),
            contentDescription = null,
            modifier = GlanceModifier.size(iconSizeDp.dp),
        )
    }

}
