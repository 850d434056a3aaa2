package app.valderio.karoo.datatypes

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.glance.layout.Alignment
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row

import app.valderio.karoo.ValdeRioSettings
import app.valderio.karoo.api.WeatherResponse

// ── Outer column: arrow/forecast row + speed row

internal fun ValdeRioRowsContent(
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
    hasData: Boolean,
    windSpeed: Double,
    windSpeedFontSp: TextUnit,
    windSpeedWidthDp: Dp,
    settings: ValdeRioSettings,
    weather: WeatherResponse?,
    unitsDirWidthPx: Int,
    unitsDirBitmapHeightPx: Int,
    unitsDirWidthDp: Dp,
    unitsDirBitmapHeightDp: Dp,
): @Composable ColumnScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically, content = ValdeRioArrowContent(arrowBitmap, fetching, showIcon, arrowSizeDp, hasForecast, forecastIconId, darkText, context, forecastText, forecastColumnWidthPx, arrowSizePx, density, forecastColumnWidthDp))
    Row(verticalAlignment = Alignment.Bottom, content = ValdeRioSpeedContent(hasData, windSpeed, darkText, windSpeedFontSp, windSpeedWidthDp, settings, weather, unitsDirWidthPx, unitsDirBitmapHeightPx, unitsDirWidthDp, unitsDirBitmapHeightDp))
}
