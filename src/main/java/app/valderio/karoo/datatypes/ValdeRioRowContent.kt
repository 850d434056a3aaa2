/*
 * Lays out one Glance row of the wind field from sizes and values the caller has already measured.
 * An optional side-field bitmap comes first at the left. A Box fills the space that remains. In
 * vertical layout the content goes to ValdeRioRowsContent inside a centered Column. Otherwise this
 * class draws a horizontal row: an inset spacer, the direction arrow or a spinner, right-aligned
 * speed digits, and one bitmap that holds the units and the direction letter. Pixel fields size
 * the bitmaps drawn here, and the matching dp fields size the Glance nodes that show those
 * bitmaps.
 */
package app.valderio.karoo.datatypes

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.glance.BitmapImageProvider
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.appwidget.CircularProgressIndicator
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.layout.wrapContentSize
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import app.valderio.karoo.ValdeRioSettings
import app.valderio.karoo.api.WeatherResponse

/**
 * All fields are read-only constructor values. Nothing is measured here, so wrong widths or
 * heights from the caller show up directly as clipped or misplaced content.
 */
internal class ValdeRioRowContent(
    private val isVerticalLayout: Boolean,
    private val sideColumnWidthDp: Float,
    private val arrowBitmap: Bitmap?,
    private val fetching: Boolean,
    private val showIcon: Boolean,
    private val arrowSizeDp: Float,
    private val hasForecast: Boolean,
    private val forecastIconId: String,
    private val darkText: Boolean,
    private val context: Context,
    private val forecastText: String,
    private val forecastColumnWidthPx: Int,
    private val arrowSizePx: Int,
    private val density: Float,
    private val forecastColumnWidthDp: Float,
    private val hasData: Boolean,
    private val windSpeed: Double,
    private val windSpeedFontSp: TextUnit,
    private val windSpeedWidthDp: Float,
    private val weather: WeatherResponse?,
    private val unitsDirWidthPx: Int,
    private val unitsDirBitmapHeightPx: Int,
    private val unitsDirWidthDp: Float,
    private val unitsDirBitmapHeightDp: Float,
    private val arrowInsetPx: Int,
    private val hasSideFields: Boolean,
    private val sideValues: List<SideFieldValue>,
    private val sideColumnWidthPx: Int,
    private val viewHeightPx: Int,
    private val settings: ValdeRioSettings,
    private val textAreaHeightPx: Int,
    private val textAreaHeightDp: Float,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Seitenfelder als Bitmap vor dem eigentlichen Inhalt.
        if (hasSideFields) {
            // The side-field bitmap spans the full view height in pixels and is shown at
            // sideColumnWidthDp wide. Its last argument is true only in horizontal layout.
            val scaleForSideFields = settings.sideFieldFontScale
            Image(
                provider = BitmapImageProvider(
                    createSideFieldsBitmap(
                        sideValues,
                        sideColumnWidthPx,
                        viewHeightPx,
                        density,
                        darkText,
                        scaleForSideFields,
                        !isVerticalLayout,
                    )
                ),
                contentDescription = null,
                modifier = GlanceModifier
                    .width(sideColumnWidthDp.dp)
                    .fillMaxHeight(),
            )
        }

        // This Box takes whatever width the side column leaves. Vertical content is centered in
        // it, while horizontal content starts at the left edge and stays vertically centered.
        Box(
            modifier = GlanceModifier
                .fillMaxSize(),
            contentAlignment = if (isVerticalLayout) Alignment.Center else Alignment.CenterStart,
        ) {
            if (isVerticalLayout) {
                // Hochformat: Inhalt als Spalte.
                Column(
                    modifier = GlanceModifier.wrapContentSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The arguments are positional, so their order must match the
                    // ValdeRioRowsContent constructor. Dp values are converted with .dp before the
                    // call, and the Column scope is passed in through (this).
                    ValdeRioRowsContent(
                        arrowBitmap, fetching, showIcon, arrowSizeDp.dp, hasForecast,
                        forecastIconId, darkText, context, forecastText,
                        forecastColumnWidthPx, arrowSizePx, density, forecastColumnWidthDp.dp,
                        hasData, windSpeed, windSpeedFontSp, windSpeedWidthDp.dp, settings,
                        weather, unitsDirWidthPx, unitsDirBitmapHeightPx, unitsDirWidthDp.dp,
                        unitsDirBitmapHeightDp.dp,
                    )(this)

                }
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spacer turns arrowInsetPx into dp by dividing by density. For example,
                    // 12 px at density 2.0 gives a 6 dp inset, which keeps the arrow the same
                    // physical distance from the edge.
                    run {
                        // Einzug vor dem Pfeil, dann Pfeil, Speed und Einheit+Richtung.
                        Box(
                            modifier = GlanceModifier
                                .width((arrowInsetPx / density).dp)
                                .fillMaxHeight()
                        ) {}
                        // Arrow (fix size)
                        if (arrowBitmap != null) {
                            // Beim Laden ohne Icon: Spinner statt Pfeil.
                            if (fetching && !showIcon) {
                                // The spinner sits in a box of arrowSizeDp, so the speed and units
                                // keep their position when loading ends and the arrow replaces it.
                                Box(
                                    modifier = GlanceModifier.size(arrowSizeDp.dp),
                                ) {
                                    CircularProgressIndicator()
                                }
                            } else {
                                Image(
                                    provider = BitmapImageProvider(arrowBitmap),
                                    contentDescription = "Wind direction",
                                    modifier = GlanceModifier.size(arrowSizeDp.dp)
                                )
                            }
                        } else {
                            // With no arrow bitmap, an empty box of the same size holds the
                            // arrow's place, so the rest of the row does not shift left.
                            Box(
                                modifier = GlanceModifier.size(arrowSizeDp.dp)
                            ) {}
                        }

                        // Speed-Ziffern rechtsbündig in fester Breite;
                        // ohne Daten "00" statt einer leeren Zelle.
                        val windSpeedText =
                            if (hasData) "%.0f".format(windSpeed) else "00"
                        // The same darkText flag is also passed to createUnitsDirBitmap and
                        // createSideFieldsBitmap.
                        val speedColor = if (darkText) Color.Black else Color.White
                        val speedTextStyle = TextStyle(
                            color = ColorProvider(speedColor),
                            fontSize = windSpeedFontSp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.End,
                        )
                        // The speed is rounded to a whole number by "%.0f" using the default
                        // locale, so 12.6 becomes "13". The fixed width together with
                        // TextAlign.End keeps one- and two-digit values flush against the units
                        // bitmap.
                        Text(
                            text = windSpeedText,
                            style = speedTextStyle,
                            modifier = GlanceModifier.width(windSpeedWidthDp.dp),
                        )
                        // Einheit + Richtung als EINE Bitmap statt Text()-Knoten.
                        // Ohne Daten keine Richtung.
                        val directionLetter =
                            if (hasData) weather?.windDirectionText ?: "" else ""
                        // The direction letter is empty when there is no data or weather is null.
                        // Here the bitmap height comes from textAreaHeightPx, while
                        // unitsDirBitmapHeightPx is only handed on to the vertical path.
                        val unitsAndDirectionBitmap = createUnitsDirBitmap(
                            settings.speedUnits, directionLetter,
                            unitsDirWidthPx, textAreaHeightPx, darkText,
                        )
                        // The bitmap is shown at unitsDirWidthDp by textAreaHeightDp. These must
                        // correspond to the pixel size it was drawn at, or the units text gets
                        // scaled.
                        Image(
                            provider = BitmapImageProvider(unitsAndDirectionBitmap),
                            contentDescription = null,
                            modifier = GlanceModifier
                                .width(unitsDirWidthDp.dp)
                                .height(textAreaHeightDp.dp),
                        )
                    }
                }
            }
        }
    }

}
