/*
 * Builds the top row's content: a square wind arrow slot followed, when hasForecast is set, by a
 * forecast image of the same height. ValdeRioRowsContent passes this lambda to a Row that centres
 * its children vertically. The arrow slot always takes arrowSizeDp, whether it holds the image or
 * an empty Box. Because of that, the forecast column keeps the same horizontal position from one
 * state to the next.
 */
package app.valderio.karoo.datatypes

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.glance.BitmapImageProvider
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.layout.Box
import androidx.glance.layout.RowScope
import androidx.glance.layout.height
import androidx.glance.layout.size
import androidx.glance.layout.width

// ── Arrow icon + optional forecast column

internal fun ValdeRioArrowContent(
    arrowBitmap: Bitmap?,
    fetching: Boolean,
    showIcon: Boolean,
    arrowSizeDp: Dp,
    hasForecast: Boolean,
    forecastIconId: String?,
    darkText: Boolean,
    context: Context,
    forecastText: String,
    forecastColumnWidthPx: Int,
    arrowSizePx: Int,
    density: Float,
    forecastColumnWidthDp: Dp,
): @Composable RowScope.() -> Unit = {
    if (arrowBitmap != null) {
        // The empty placeholder is used only while fetching and only if showIcon is false; with
        // showIcon true the arrow stays visible during a fetch.
        if (fetching && !showIcon) {
            // Keep the arrow's space while fetching
            Box(modifier = GlanceModifier.size(arrowSizeDp)) {}
        } else {
            // Reached when no fetch is running or showIcon is set.
            Image(provider = BitmapImageProvider(arrowBitmap), contentDescription = "Wind direction", modifier = GlanceModifier.size(arrowSizeDp))
        }
    } else {
        // With no bitmap at all, an empty box of the arrow's size still holds the slot.
        Box(modifier = GlanceModifier.size(arrowSizeDp)) {}
    }
    if (hasForecast) {
        // Light text uses the "-inverse" variant of the forecast icon
        val bitmap = createForecastBitmap(forecastIconId?.let { id -> if (!darkText) "$id-inverse" else id }?.let { id -> loadForecastIcon(context, id) }, forecastText, forecastColumnWidthPx, arrowSizePx, density, darkText)
        // The bitmap is built at forecastColumnWidthPx × arrowSizePx and shown at the matching dp
        // size, so its height equals the arrow's. A null forecastIconId skips loadForecastIcon and
        // passes null as the icon.
        Image(provider = BitmapImageProvider(bitmap), contentDescription = null, modifier = GlanceModifier.width(forecastColumnWidthDp).height(arrowSizeDp))
    }
}
