/*
 * Builds the speed row: the wind speed as bold, right-aligned text in a fixed width, then one
 * image that holds the speed units and the wind direction. ValdeRioRowsContent places it in a Row
 * aligned to the bottom, so the image lines up with the baseline area of the large number. Text
 * colour follows darkText, black or white. The units/direction bitmap is created at pixel size and
 * shown at the matching dp width and height.
 */
package app.valderio.karoo.datatypes

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.glance.BitmapImageProvider
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.layout.RowScope
import androidx.glance.layout.height
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

import app.valderio.karoo.ValdeRioSettings
import app.valderio.karoo.api.WeatherResponse

// ── Wind speed + units + direction

internal fun ValdeRioSpeedContent(
    hasData: Boolean,
    windSpeed: Double,
    darkText: Boolean,
    windSpeedFontSp: TextUnit,
    windSpeedWidthDp: Dp,
    settings: ValdeRioSettings,
    weather: WeatherResponse?,
    unitsDirWidthPx: Int,
    unitsDirBitmapHeightPx: Int,
    unitsDirWidthDp: Dp,
    unitsDirBitmapHeightDp: Dp,
): @Composable RowScope.() -> Unit = {
    val formatted = when {
        // With no data, "00" stands in for the speed and the direction is left empty. Otherwise
        // %.0f rounds to a whole number in the default locale, so 12.6 shows as "13". A null
        // weather also gives an empty direction.
        !hasData -> "00"
        else -> String.format("%.0f", windSpeed)
    }
    Text(text = formatted, modifier = GlanceModifier.width(windSpeedWidthDp), style = TextStyle(color = ColorProvider(if (darkText) Color.Black else Color.White), fontSize = windSpeedFontSp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End))
    val bitmap = createUnitsDirBitmap(settings.speedUnits, if (hasData) weather?.windDirectionText ?: "" else "", unitsDirWidthPx, unitsDirBitmapHeightPx, darkText, true)
    Image(provider = BitmapImageProvider(bitmap), contentDescription = null, modifier = GlanceModifier.width(unitsDirWidthDp).height(unitsDirBitmapHeightDp))
}
