/*
 * Renders a wind data field whose view follows the extension's live data. startView merges the
 * extension's weather, radar, alert, heading, connection, pause, fetch and location flows into a
 * ViewState. It adds a one-second blink flag and a periodic nag flag, and on every emission
 * composes ValdeRioView into RemoteViews for the emitter. ValdeRioView sizes its layout from the
 * view's pixel size, then shows either one of three full-screen layouts built around a QR bitmap
 * or the main screen. The main screen holds side fields, a rotated wind arrow, units and compass
 * direction, wind speed, an optional forecast column, a status icon and an alert banner. The
 * helpers paint each part into its own Bitmap with Canvas and Paint, and resolveSideField turns a
 * configured key into a label, value and suffix from ride data or weather.
 */
package app.valderio.karoo.datatypes

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.glance.BitmapImageProvider
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.LocalContext
import androidx.glance.appwidget.GlanceRemoteViews
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.layout.wrapContentSize
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import app.valderio.karoo.ConnectionState
import app.valderio.karoo.R
import app.valderio.karoo.ValdeRioExtension
import app.valderio.karoo.ValdeRioSettings
import app.valderio.karoo.api.WeatherResponse
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.UpdateGraphicConfig
import io.hammerhead.karooext.models.ViewConfig
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Keeps no per-view state of its own: each startView call builds its own coroutines and instance
 * id, so views share state only through ext, glance and the file-level icon cache.
 */
class ValdeRioDataType(
    private val ext: ValdeRioExtension,
) : DataTypeImpl(ValdeRioExtension.EXTENSION_ID, "valderio") {

    /**
     * Shared by every view this object starts; compose is called from each view's collect on the
     * Main dispatcher.
     */
    private val glance = GlanceRemoteViews()
    /**
     * Snapshot of the inputs one frame needs; rebuilt on every emission of the six-way combine
     * below and then paired with the blink and nag flags inside flatMapLatest.
     */
    private class ViewState(
        val weather: WeatherResponse?,
        val radarBitmap: Bitmap?,
        val forcedAlert: String?,
        val heading: Float,
        val connectionState: ConnectionState,
        val paused: Boolean,
        val fetching: Boolean,
        val hasLoc: Boolean,
        )
    /**
     * Opt-in is needed for flatMapLatest. Until the emitter's cancellable runs, two jobs live: one
     * sends the header config once, the other renders every change.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    override fun startView(context: Context, config: ViewConfig, emitter: ViewEmitter) {
        // A random id per call keeps each live view's size registration apart; the same id is
        // unregistered when the emitter cancels.
        val instanceId = UUID.randomUUID().toString()
        ext.registerViewSize(instanceId, config.viewSize)
        Log.i(ValdeRioExtension.TAG, "viewSize: ${config.viewSize.first.toInt()}x${config.viewSize.second.toInt()}, largest: ${ext.currentViewSize?.first}x${ext.currentViewSize?.second}")

        // Sent once on an IO scope; the job ends after onNext and is also cancelled in
        // setCancellable in case the view stops first.
        val configJob = CoroutineScope(Dispatchers.IO).launch {
            emitter.onNext(UpdateGraphicConfig(showHeader = true))
        }

        // Blink signal, toggled every second
        val blinkFlow = flow {
            var blink = true
            // Never completes, so it keeps the blink combine below emitting once a second for as
            // long as the view job lives.
            while (true) {
                emit(blink)
                delay(1000)
                blink = !blink
            }
        }

        // Packs three flows into one Triple because the outer combine takes six inputs. Past five
        // flows only the array form of combine exists, which loses the element types, so the
        // Triple is cast back when it is unpacked.
        val weatherAndRadar = combine(
            ext.weatherFlow,
            ext.radarBitmapFlow,
            ext.forcedAlertFlow,
        ) { weather, radarBitmap, forcedAlert ->
            Triple(weather, radarBitmap, forcedAlert)
        }

        val viewJob = CoroutineScope(Dispatchers.Main).launch {
            // combine waits until each of the six flows has emitted once before the first frame,
            // then emits on any change with the latest value of each, in the listed order.
            combine(
                weatherAndRadar,
                ext.headingFlow,
                ext.connectionStateFlow,
                ext.pausedFlow,
                ext.fetchingFlow,
                ext.hasLocationFlow,
            ) { values ->
                val (weather, radarBitmap, forcedAlert) =
                    @Suppress("UNCHECKED_CAST") (values[0] as Triple<WeatherResponse?, Bitmap?, String?>)
                // Indexes 1 to 5 must match the order of the flows passed to combine above;
                // reordering either list breaks these casts at runtime with ClassCastException.
                ViewState(
                    weather,
                    radarBitmap,
                    forcedAlert,
                    values[1] as Float,
                    values[2] as ConnectionState,
                    values[3] as Boolean,
                    values[4] as Boolean,
                    values[5] as Boolean,
                )
            }.flatMapLatest { state ->
                val conditionalBlinkFlow = combine(blinkFlow, ext.fetchingFlow) { blink, fetching ->
                    blink && fetching
                }
                // Payment type comes from this state's weather response; a missing response or
                // type 0 counts as free, and only then does the nag timer cycle.
                val paymentType = state.weather?.paymentType
                val isFreeUser = paymentType == null || paymentType == 0
                val shouldShowAnnoy = isFreeUser
                // Free users get true at 0 s, false at 5 s and true again at 300 s. flatMapLatest
                // restarts this flow with each new state, so the cycle starts over from true
                // whenever the state changes.
                val nagDuration = 5000L
                val nagInterval = 300000L

                // Free users see the nag for nagDuration once every nagInterval
                val annoyFlow = flow {
                    while (true) {
                        if (shouldShowAnnoy) {
                            emit(true)
                            delay(nagDuration)
                            emit(false)
                            delay(nagInterval - nagDuration)
                        } else {
                            // Paid users still get a flow that emits false, because combine needs
                            // a first value from every input before it emits.
                            emit(false)
                            delay(nagInterval)
                        }
                    }
                }

                // Pairs the two UI flags: first is true only when blink and fetching are both
                // true, second is the nag flag. The one-second blink makes this emit about every
                // second, so collect runs that often and refreshes the values it reads straight
                // from ext.
                combine(conditionalBlinkFlow, annoyFlow) { blink, annoy ->
                    blink to annoy
                }.map { ui ->
                    state to ui
                }
            }.collect { (state, ui) ->
                val paymentType = state.weather?.paymentType
                val isExpired = state.weather?.subscriptionActive == true
                val isFreeUser = paymentType == null || paymentType == 0
                // Composes the Glance tree into RemoteViews with no fixed size; ValdeRioView sizes
                // itself from config.viewSize. Settings, fetch timers, device data, view size,
                // units and cached payment type are read as current values here rather than
                // collected, so they change on screen only when a flow above emits.
                val result = glance.compose(context, DpSize.Unspecified) {
                    // Defaults apply until ext has settings.
                    val settings = ext.currentSettings ?: ValdeRioSettings()
                    ValdeRioView(
                        state.weather,
                        state.radarBitmap,
                        state.heading,
                        settings,
                        config.viewSize,
                        state.connectionState,
                        state.paused,
                        ui.first,
                        ui.second,
                        ext.secondsUntilNextFetch(),
                        ext.secondsSinceLastFetch(),
                        ext.deviceDataFlow.value,
                        ext.currentViewSize,
                        state.fetching,
                        state.hasLoc,
                        isFreeUser && isExpired,
                        ext.tempUnitsFlow.value,
                        ext.paymentTypeFlow.value ?: 0,
                        state.forcedAlert,
                    )
                }
                emitter.updateView(result.remoteViews)
            }
        }

        // Runs when the host stops the view: both jobs end, which also stops the endless blink and
        // nag flows, and this view's size entry is removed under the id it was registered with.
        emitter.setCancellable {
            configJob.cancel()
            viewJob.cancel()
            ext.unregisterViewSize(instanceId)
        }
    }
}

/**
 * Decoded forecast icons keyed by icon name, shared by all views in the process and never cleared;
 * ConcurrentHashMap allows lookups and inserts from several views at once.
 */
private val forecastIconCache = ConcurrentHashMap<String, Bitmap>()

/**
 * Glance view showing the wind speed and an arrow pointing in the wind direction
 * relative to the rider's heading, with optional side fields, forecast and status icons.
 */
@Composable
internal fun ValdeRioView(
    weather: WeatherResponse?,
    radarBitmap: Bitmap?,
    riderHeading: Float,
    settings: ValdeRioSettings,
    viewSize: Pair<Int, Int>,
    connState: ConnectionState = ConnectionState.CONNECTED,
    paused: Boolean = false,
    showIcon: Boolean = true,
    showAnnoy: Boolean = false,
    secondsUntilUpdate: Int = 0,
    secondsSinceLastUpdate: Int = 0,
    deviceData: Map<String, Double?> = emptyMap(),
    maxScreenSize: Pair<Int, Int>? = null,
    fetching: Boolean = false,
    hasLocation: Boolean = false,
    isExpired: Boolean = false,
    tempUnits: String = "C",
    cachedPaymentType: Int = 0,
    forcedAlert: String? = null,
) {
    val context = LocalContext.current
    // px / density gives dp, so 240 px at density 2 is 120 dp; every dp size below is derived this
    // way.
    val density = context.resources.displayMetrics.density
    // Detect light mode from the UI configuration
    val isLightMode = (context.resources.configuration.uiMode and
        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO

    // A zero or negative size from the host falls back to 300 by 120 dp in pixels, e.g. 600 by 240
    // px at density 2.
    val widthPx = viewSize.first.takeIf { it > 0 } ?: (300 * density).toInt()
    val heightPx = viewSize.second.takeIf { it > 0 } ?: (120 * density).toInt()

    // Layout geometry computed early so side field font sizes can be scaled to column width.
    val isVertical = widthPx.toFloat() < heightPx.toFloat() * 1.5f
    // isVertical holds unless the width is at least 1.5 times the height: 300 by 240 px is
    // vertical (300 < 360), 300 by 180 px is horizontal (300 >= 270). isPortrait needs height
    // above width.
    val isPortrait = heightPx > widthPx

    // Resolve side field values
    val paymentType = weather?.paymentType ?: cachedPaymentType
    // The weather's payment type wins over the cached one; type 0 allows one side field, 1 or 2
    // allow three, and any other value five. With no weather and the default cache of 0, one field
    // shows.
    val sideFieldCount = when (paymentType) {
        0 -> 1
        1, 2 -> 3
        else -> 5
    }

    // All five keys are resolved even when the count is lower. takeIf then drops slots beyond
    // sideFieldCount, and filterNotNull drops keys that resolve to nothing, so the remaining
    // fields close up with no gaps.
    val sideValues = listOf(
        resolveSideField(secondsUntilUpdate, secondsSinceLastUpdate, riderHeading, weather, deviceData, settings, tempUnits, settings.sideField1).takeIf { sideFieldCount >= 1 },
        resolveSideField(secondsUntilUpdate, secondsSinceLastUpdate, riderHeading, weather, deviceData, settings, tempUnits, settings.sideField2).takeIf { sideFieldCount >= 2 },
        resolveSideField(secondsUntilUpdate, secondsSinceLastUpdate, riderHeading, weather, deviceData, settings, tempUnits, settings.sideField3).takeIf { sideFieldCount >= 3 },
        resolveSideField(secondsUntilUpdate, secondsSinceLastUpdate, riderHeading, weather, deviceData, settings, tempUnits, settings.sideField4).takeIf { sideFieldCount >= 4 },
        resolveSideField(secondsUntilUpdate, secondsSinceLastUpdate, riderHeading, weather, deviceData, settings, tempUnits, settings.sideField5).takeIf { sideFieldCount >= 5 },
    ).filterNotNull()

    val hasSideFields = sideValues.isNotEmpty()
    // The side column takes 22% of the width in vertical layouts and 30% in horizontal ones, and
    // none when every slot resolved to null; a 300 px vertical view gives 66 px.
    val sideWidthFraction = if (isVertical) 0.22f else 0.30f
    val sideWidthPx = if (hasSideFields) (widthPx * sideWidthFraction).toInt() else 0
    val sideWidthDp = sideWidthPx / density

    // Resolve forecast icon
    val currIcon = if (settings.showForecast && isVertical) weather?.forecastIcon else null
    val currText = if (settings.showForecast && isVertical) weather?.forecastText ?: "" else ""
    val hasForecast = currIcon != null || currText.isNotEmpty()
    // The forecast column appears only in vertical layouts with showForecast on and an icon or
    // text present. It takes 22% of what the side column leaves, e.g. (300 - 66) * 0.22 = 51 px.
    val rightWidthPx = if (hasForecast) ((widthPx - sideWidthPx) * 0.22f).toInt() else 0
    val rightWidthDp = rightWidthPx / density

    // What remains holds the arrow, units and number; in a 300 by 400 px portrait view with both
    // columns it is 300 - 66 - 51 = 183 px.
    val centerWidthPx = widthPx - sideWidthPx - rightWidthPx
    // Arrow size: portrait allows 60% of the height, otherwise 50%
    val arrowSize = if (isVertical) {
        // A vertical arrow is also capped by 90% of the centre width: in the 300 by 400 px example
        // min(240, 164.7) gives 164 px.
        min(heightPx * if (isPortrait) 0.60f else 0.50f, centerWidthPx * 0.90f)
    } else {
        // A horizontal arrow takes at most 88% of the height or 42% of the centre width: 480 by
        // 120 px with a 144 px side column gives min(105.6, 141.1) = 105 px.
        min(heightPx * 0.88f, centerWidthPx * 0.42f)
    }.toInt()
    val arrowDp = arrowSize / density

    // Heights of the units+dir bitmap and of the wind number area
    val estimatedUnitsDirBmpHPx = if (isVertical) (arrowSize * 0.65f).toInt().coerceAtLeast(1) else arrowSize
    val estimatedUnitsDirBmpHDp = estimatedUnitsDirBmpHPx / density
    // In vertical layouts the number row gets the height the arrow leaves (400 - 164 = 236 px in
    // the portrait example); in horizontal ones both bitmaps share the arrow's height.
    // coerceAtLeast(1) matters because Bitmap.createBitmap rejects zero sizes.
    val estimatedNumberBmpHPx = if (isVertical) (heightPx - arrowSize).coerceAtLeast(1) else arrowSize
    val estimatedNumberBmpHDp = estimatedNumberBmpHPx / density
    // Width of the units and direction bitmap: 38% of the centre in vertical layouts, 22% in
    // horizontal ones, so 336 * 0.22 = 73 px in the horizontal example.
    val rightWidthEstPx = (centerWidthPx * if (isVertical) 0.38f else 0.22f).toInt()
    val rightWidthEstDp = rightWidthEstPx / density

    // Width left for the wind number
    val availableNumberPx = if (isVertical) {
        (centerWidthPx - rightWidthEstPx).coerceAtLeast(1)
    } else {
        // The horizontal number width is the centre minus a 10 px gap, the arrow and the units
        // bitmap, capped at 90% of the height: 336 - 10 - 105 - 73 = 148, then min(148, 108) = 108
        // px.
        val vertSpaceAfterArrow = centerWidthPx - 10 - arrowSize - rightWidthEstPx
        min(vertSpaceAfterArrow, (heightPx * 0.90f).toInt()).coerceAtLeast(1)
    }
    val availableNumberDp = availableNumberPx / density

    // Size wind number font to fit column width
    val baseNumberSizePx = if (isVertical) arrowSize * 0.48f else heightPx * 0.45f
    val baseNumberSizeDp = baseNumberSizePx / density

    // The font is the smaller of the base size and the available width divided by 1.5 or 1.6. In
    // the horizontal example at density 1, the base is 120 * 0.45 = 54 and 108 / 1.6 = 67.5, so 54
    // sp is used.
    val finalNumberFontSize = if (isVertical) {
        min(baseNumberSizeDp, availableNumberDp / 1.5f)
    } else {
        min(baseNumberSizeDp, availableNumberDp / 1.6f)
    }.sp

    // This check runs before the expired and annoy checks, so an active subscription always takes
    // this screen. With no serverQuint it shows the "Register" label alone.
    if (weather != null && weather.subscriptionActive == true) {
        val serverQuint = weather.serverQuint ?: ""
        // Text sizes are 9% and 15% of the height in sp. The QR side is 60% of the height but at
        // least 100 px, e.g. 120 px tall gives max(72, 100) = 100.
        val pairCodeTextSize = (heightPx * 0.09f / density).sp
        val pairCodeSize = (heightPx * 0.15f / density).sp
        val qrSize = (heightPx * 0.6f).toInt().coerceAtLeast(100)
        // createQrCodeBitmap returns null if encoding throws, so qrBitmap can be null even when a
        // code is present.
        val qrBitmap = if (serverQuint.isNotEmpty()) {
            createQrCodeBitmap("https://setup.example/$serverQuint", qrSize)
        } else {
            null
        }
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = GlanceModifier.wrapContentSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                content = ValdeRioRegisterContent(isLightMode, pairCodeTextSize, serverQuint, pairCodeSize, qrBitmap, qrSize, density)
            )
        }
        // Returning here skips the main layout; each of the three full-screen branches ends the
        // same way.
        return
    }

    // Expired: show QR code
    if (isExpired) {
        // Reached only when the subscription check above did not match; it uses the same QR sizing
        // as that screen.
        val serverQuint = weather?.serverQuint ?: ""
        val qrSize = (heightPx * 0.6f).toInt().coerceAtLeast(100)
        val qrBitmap = if (serverQuint.isNotEmpty()) createQrCodeBitmap("https://setup.example/${serverQuint}", qrSize) else null
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = GlanceModifier.wrapContentSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                content = ValdeRioExpiredRegisterContent(isLightMode, heightPx, density, serverQuint, qrBitmap, qrSize)
            )
        }
        return
    }

    val hasData = weather != null
    val windSpeed = weather?.windSpeed ?: 0.0
    val windDir = weather?.windDirectionDeg ?: 0.0
    // Wind direction relative to the rider, kept in 0 to 360: wind 270 with heading 90 gives 180,
    // and wind 30 with heading 300 gives (-270 + 360) % 360 = 90. With no response both speed and
    // direction are 0.
    val relativeAngle = ((windDir - riderHeading) + 360) % 360

    // Use forecast map bitmap as background only in vertical layouts at max display size
    val isAtMaxSize = maxScreenSize != null &&
        viewSize.first == maxScreenSize.first && viewSize.second == maxScreenSize.second
    // The map needs a bitmap, the showRadar setting, a vertical layout, and this view's size equal
    // to maxScreenSize exactly; a null maxScreenSize never shows it.
    val shouldShowMap = radarBitmap != null && settings.showRadar && isVertical && isAtMaxSize

    // Tint arrow and text black in light mode or over the map
    val blackArrow = isLightMode || shouldShowMap

    // No arrow without weather data; with blackArrow the drawable is tinted black, otherwise it
    // keeps its own colours.
    val arrowBitmap = if (hasData) createRotatedArrowBitmap(context, relativeAngle.toFloat(), arrowSize, blackArrow) else null

    // Annoy screen: free users get QR code
    val isFree = weather?.freeMode == true
    val launchQuint = weather?.serverQuint ?: ""
    // The nag screen needs both the server's freeMode flag and the timer flag from startView; the
    // timer alone is not enough. An empty serverQuint gives no QR bitmap.
    if (isFree && showAnnoy) {
        val qrSize = (heightPx * 0.6f).toInt().coerceAtLeast(100)
        val qrBitmap = if (launchQuint.isNotEmpty()) createQrCodeBitmap("https://setup.example/${launchQuint}", qrSize) else null
        Box(
            modifier = GlanceModifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = GlanceModifier.wrapContentSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                content = ValdeRioAnnoyRegisterContent(isLightMode, heightPx, density, launchQuint, qrBitmap, qrSize)
            )
        }
        return
    }

    // Layers stack in order: map, then the row of sections, then the status icon and alert boxes,
    // each filling the box so later ones draw on top.
    Box(modifier = GlanceModifier.fillMaxSize()) {
        // Background map layer
        if (shouldShowMap) {
            // radarBitmap is non-null here because shouldShowMap checked it; FillBounds stretches
            // it to the view without keeping its aspect ratio.
            Image(
                provider = BitmapImageProvider(radarBitmap!!),
                contentDescription = null,
                modifier = GlanceModifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
        }

        // Main layout: Row(Side | Center | Forecast)
        Row(modifier = GlanceModifier.fillMaxSize()) {
            // Left side section
            if (hasSideFields) {
                // Drawn at the full view height; isPortrait is not passed, so
                // createSideFieldsBitmap uses its default of false.
                val sideBitmap = createSideFieldsBitmap(sideValues, sideWidthPx, heightPx, density, blackArrow, settings.sideFieldFontScale)
                Image(
                    provider = BitmapImageProvider(sideBitmap),
                    contentDescription = "Side fields",
                    modifier = GlanceModifier.width(sideWidthDp.dp).fillMaxHeight().padding(horizontal = 2.dp),
                    contentScale = ContentScale.FillBounds
                )
            }

            // Uses the same estimates that sized the number, so the units bitmap and the number
            // sit side by side. isPortrait picks the placement that puts the text near the bottom.
            val unitsDirBitmap = createUnitsDirBitmap(
                settings.speedUnits,
                headingToCompass(windDir.toFloat()),
                rightWidthEstPx,
                estimatedUnitsDirBmpHPx,
                blackArrow,
                isPortrait
            )
            // The number is black when blackArrow is set, so light mode and map backgrounds get
            // dark text like the arrow.
            val numberStyle = TextStyle(
                color = ColorProvider(
                    if (blackArrow) androidx.compose.ui.graphics.Color.Black else androidx.compose.ui.graphics.Color.White
                ),
                fontSize = finalNumberFontSize,
                fontWeight = FontWeight.Bold
            )

            // Center section
            if (isVertical) {
                // VERTICAL: arrow on top, units+dir and wind number below
                Column(
                    modifier = GlanceModifier.fillMaxHeight().defaultWeight(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The arrow hides only while fetching on the off half of the blink. Fetching
                    // with showIcon false hides it; when not fetching it always shows if the
                    // bitmap exists.
                    if ((showIcon || !fetching) && arrowBitmap != null) {
                        Image(
                            provider = BitmapImageProvider(arrowBitmap),
                            contentDescription = "Wind direction",
                            modifier = GlanceModifier.size(arrowDp.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                    // The row height is what the arrow leaves; the units bitmap inside is shorter
                    // (65% of the arrow) and centred vertically.
                    Row(
                        modifier = GlanceModifier.height(estimatedNumberBmpHDp.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            provider = BitmapImageProvider(unitsDirBitmap),
                            contentDescription = "Units and direction",
                            modifier = GlanceModifier.width(rightWidthEstDp.dp).height(estimatedUnitsDirBmpHDp.dp),
                            contentScale = ContentScale.FillBounds
                        )
                        // Speed is truncated, not rounded: 12.9 shows as 12.
                        Text(
                            text = "${windSpeed.toInt()}",
                            modifier = GlanceModifier.width(availableNumberDp.dp),
                            style = numberStyle
                        )
                    }
                }
            } else {
                // HORIZONTAL: Arrow | Units+Dir | Wind number
                Row(
                    modifier = GlanceModifier.fillMaxHeight().defaultWeight(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Same blink rule as the vertical layout.
                    if ((showIcon || !fetching) && arrowBitmap != null) {
                        Image(
                            provider = BitmapImageProvider(arrowBitmap),
                            contentDescription = "Wind direction",
                            modifier = GlanceModifier.size(arrowDp.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                    Image(
                        provider = BitmapImageProvider(unitsDirBitmap),
                        contentDescription = "Units and direction",
                        modifier = GlanceModifier.width(rightWidthEstDp.dp).height(estimatedUnitsDirBmpHDp.dp),
                        contentScale = ContentScale.FillBounds
                    )
                    Text(
                        text = "${windSpeed.toInt()}",
                        modifier = GlanceModifier.width(availableNumberDp.dp),
                        style = numberStyle
                    )
                }
            }

            // Right forecast section
            if (hasForecast) {
                // The icon is loaded through the cache; an unknown name or failed decode gives
                // null, and then only the text is drawn.
                val forecastBitmap = createForecastBitmap(
                    currIcon?.let { loadForecastIcon(context, it) },
                    currText,
                    rightWidthPx,
                    heightPx,
                    density,
                    blackArrow
                )
                Image(
                    provider = BitmapImageProvider(forecastBitmap),
                    contentDescription = "Forecast",
                    modifier = GlanceModifier.width(rightWidthDp.dp).fillMaxHeight(),
                    contentScale = ContentScale.FillBounds
                )
            }
        }

        // Connection status icon — positioned bottom-right
        val iconSizePx = (heightPx * 0.25f).toInt().coerceIn(1, (32 * density).toInt())
        // The icon side is 25% of the height, clamped between 1 px and 32 dp: 120 px tall gives 30
        // px, while 400 px at density 2 is capped at 64 px.
        val iconDp = iconSizePx / density

        // Priority is a connection problem first, then missing location, then pause. NO_PHONE and
        // NO_INTERNET have icons; any other non-connected state shows nothing and also hides the
        // location and pause icons.
        val statusBitmap = when {
            connState != ConnectionState.CONNECTED -> when (connState) {
                ConnectionState.NO_PHONE -> createBluetoothBitmap(context, iconSizePx)
                ConnectionState.NO_INTERNET -> createNoSignalBitmap(context, iconSizePx)
                else -> null
            }
            !hasLocation -> createNoGpsBitmap(context, iconSizePx)
            paused -> createPlayBitmap(context, iconSizePx)
            else -> null
        }
        if (statusBitmap != null) {
            Box(
                modifier = GlanceModifier.fillMaxSize(),
                contentAlignment = Alignment.BottomEnd
            ) {
                Image(
                    provider = BitmapImageProvider(statusBitmap),
                    contentDescription = "Connection status",
                    modifier = GlanceModifier.width(iconDp.dp).height(iconDp.dp).padding(6.dp),
                    contentScale = ContentScale.FillBounds
                )
            }
        }

        // Alert banner
        if (forcedAlert != null) {
            // The banner is 13% of the view height and at least 1 px, e.g. 15 px for a 120 px
            // view; its bitmap spans the full pixel width.
            val alertH = (heightPx * 0.13f).toInt().coerceAtLeast(1)
            val alertHDp = alertH / density
            Box(
                modifier = GlanceModifier.fillMaxSize(),
                contentAlignment = Alignment.TopCenter
            ) {
                val alertBitmap = createAlertBitmap(forcedAlert, widthPx, alertH)
                Image(
                    provider = BitmapImageProvider(alertBitmap),
                    contentDescription = "Lightning alert",
                    modifier = GlanceModifier.width(widthPx.dp).height(alertHDp.dp),
                    contentScale = ContentScale.FillBounds
                )
            }
        }
    }
}

/**
 * Resolve value+suffix for a side field in one pass.
 * Computed fields and ride data fields (bikeSpeed, heading, timeToFinish, etc.)
 * are resolved first using deviceData and computed values; falls back to extractSideField
 * for weather fields; finally falls back to a "0" placeholder.
 */
internal fun resolveSideField(
    secondsUntilUpdate: Int,
    secondsSinceLastUpdate: Int,
    riderHeading: Float,
    response: WeatherResponse?,
    deviceData: Map<String, Double?>,
    settings: ValdeRioSettings,
    tempUnits: String,
    key: String,
): SideFieldValue? {
    // Computed fields (derived from heading, time and wind)
    when (key) {
        "heading" -> return SideFieldValue("HDG", headingToCompass(riderHeading))
        "headingDegrees" -> return SideFieldValue("HDG", "${riderHeading.toInt()}°")
        "currentTime" -> {
            // Hour is not zero-padded and minute is, from the device's default time zone: 09:05
            // shows as 9:05.
            val cal = java.util.Calendar.getInstance()
            return SideFieldValue("TIME", "%d:%02d".format(cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE)))
        }
        "nextUpdate" -> return SideFieldValue("NEXT", "$secondsUntilUpdate", "s")
        "lastUpdate" -> {
            // Rounds down to whole minutes, then to whole hours from 60 minutes on: 150 s gives
            // 2m, and 7300 s gives 121 minutes and so 2h.
            val mins = secondsSinceLastUpdate / 60
            val value = if (mins < 60) "${mins}m" else "${mins / 60}h"
            return SideFieldValue("LAST", value)
        }
        "effWind" -> {
            val speed = response?.windSpeed
            val windDir = response?.windDirectionDeg
            if (speed != null && windDir != null) {
                // Speed times the cosine of the relative angle: wind 10 at a relative 0 gives 10,
                // at 90 about 0, at 180 gives -10.
                val windRel = ((windDir - riderHeading) + 360) % 360
                val effWind = speed * kotlin.math.cos(Math.toRadians(windRel.toDouble()))
                return SideFieldValue("EWIND", "%.0f".format(effWind))
            }
            // A missing speed or direction shows 0 instead of hiding the field.
            return SideFieldValue("EWIND", "0")
        }
    }

    // Ride data from the device
    when (key) {
        "bikeSpeed" -> deviceData["TYPE_SPEED_ID"]?.let { return SideFieldValue("SPD", formatSpeed(it, settings.speedUnits)) }
        "avgBikeSpeed" -> deviceData["TYPE_AVERAGE_SPEED_ID"]?.let { return SideFieldValue("ASPD", formatSpeed(it, settings.speedUnits)) }
        "cadence" -> deviceData["TYPE_CADENCE_ID"]?.let { return SideFieldValue("CAD", "%.0f".format(it)) }
        "heartRate" -> deviceData["TYPE_HEART_RATE_ID"]?.let { return SideFieldValue("HR", "%.0f".format(it)) }
        "heartRateZone" -> deviceData["TYPE_HR_ZONE_ID"]?.let { return SideFieldValue("HRZ", "Z${it.toInt()}") }
        "power" -> deviceData["TYPE_POWER_ID"]?.let { return SideFieldValue("PWR", "%.0f".format(it), "W") }
        "power3s" -> deviceData["TYPE_3S_AVERAGE_POWER_ID"]?.let { return SideFieldValue("3sW", "%.0f".format(it), "W") }
        "power10s" -> deviceData["TYPE_10S_AVERAGE_POWER_ID"]?.let { return SideFieldValue("10sW", "%.0f".format(it), "W") }
        "wkg" -> deviceData["TYPE_POWER_TO_WEIGHT"]?.let { return SideFieldValue("W/kg", "%.2f".format(it)) }
        "elapsedTime" -> deviceData["TYPE_ELAPSED_TIME_ID"]?.let { return SideFieldValue("TIME", formatElapsed(it)) }
        "activityTime" -> deviceData["TYPE_RIDE_TIME_ID"]?.let { return SideFieldValue("ACT", formatElapsed(it)) }
        "timeFromStart" -> deviceData["TYPE_ELAPSED_TIME_ID"]?.let { return SideFieldValue("ELP", formatElapsed(it)) }
        "elapsedDistance" -> deviceData["TYPE_DISTANCE_ID"]?.let { return SideFieldValue("DIST", formatDistance(it, settings.speedUnits)) }
        "timeToFinish" -> deviceData["TYPE_TIME_TO_DESTINATION_ID"]?.let { return SideFieldValue("TFIN", formatElapsed(it)) }
        "distanceToFinish" -> deviceData["TYPE_DISTANCE_TO_DESTINATION_ID"]?.let { return SideFieldValue("DFIN", formatDistance(it, settings.speedUnits)) }
        "distanceToStart" -> deviceData["TYPE_DISTANCE_ID"]?.let { return SideFieldValue("DIST", formatDistance(it, settings.speedUnits)) }
        "calories" -> deviceData["TYPE_CALORIES_ID"]?.let { return SideFieldValue("CAL", "%.0f".format(it)) }
        "ascent" -> deviceData["TYPE_ELEVATION_GAIN_ID"]?.let { return SideFieldValue("ASC", "%.0f".format(it)) }
        "elevation" -> deviceData["TYPE_PRESSURE_ELEVATION_CORRECTION_ID"]?.let { return SideFieldValue("ALT", "%.0f".format(it)) }
        "grade" -> deviceData["TYPE_ELEVATION_GRADE_ID"]?.let { return SideFieldValue("GRD", "%.1f".format(it), "%") }
        "vam1min" -> deviceData["TYPE_VERTICAL_SPEED_ID"]?.let { return SideFieldValue("VAM", "%.0f".format(it * 3600)) }
        "vam5min" -> deviceData["TYPE_AVERAGE_VERTICAL_SPEED_ID"]?.let { return SideFieldValue("VAM5", "%.0f".format(it * 3600)) }
        "karooTemp" -> deviceData["TYPE_TEMPERATURE_ID"]?.let { return SideFieldValue("TEMP", "%.0f".format(it), "°$tempUnits") }
        "karooBattery" -> deviceData["TYPE_BATTERY_PERCENT_ID"]?.let { return SideFieldValue("BAT", "%.0f".format(it), "%") }
    }

    // Weather fields
    if (response != null) {
        // A ride-data key whose value is absent or null falls through to here. extractSideField
        // returns null for keys it doesn't handle, and the placeholder list has no ride-data keys,
        // so such a field resolves to null and ValdeRioView drops it.
        extractSideField(response, key, settings, tempUnits)?.let { return it }
    } else if (key == "temperature") {
        // Device temperature when weather hasn't loaded yet
        deviceData["TYPE_TEMPERATURE_ID"]?.let { return SideFieldValue("TEMP", "%.0f".format(it), "°$tempUnits") }
    }

    // Placeholder — field is configured but no data has arrived yet
    return extractSideFieldPlaceholder(key, tempUnits)
}

/**
 * Draws the drawable scaled to a transparent square of sizePx; the GPS, no-signal and play helpers
 * below follow the same pattern with their own drawables.
 */
private fun createBluetoothBitmap(context: Context, sizePx: Int): Bitmap {
    val drawable = ContextCompat.getDrawable(context, R.drawable.ic_bluetooth)!!
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, sizePx, sizePx)
    drawable.draw(canvas)
    return bitmap
}

internal fun createForecastBitmap(
    iconBitmap: Bitmap?,
    text: String,
    widthPx: Int,
    heightPx: Int,
    density: Float,
    blackArrow: Boolean
): Bitmap {
    // The bitmap matches the forecast column in real pixels; ValdeRioView stretches it with
    // FillBounds into the same size in dp.
    val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    // Text positioned at bottom, icon fills remaining space
    val textSizePx = (heightPx * 0.18f).coerceIn(9f * density, 16f * density)
    // The text size is 18% of the height clamped to 9 to 16 dp: 120 px at density 1 gives 16, and
    // 400 px at density 2 gives 32 (72 capped).
    var textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (blackArrow) Color.BLACK else Color.WHITE
        textSize = textSizePx
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }

    // Calculate text bottom and icon area
    val textHeightPx = if (text.isNotEmpty()) (-textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) else 0f
    // The icon area ends where the text begins; empty text gives the icon the full height.
    val iconBottomPx = (heightPx - textHeightPx).toInt().coerceAtLeast(1)

    // Draw icon filling top-to-bottom down to text
    if (iconBitmap != null) {
        val scaleX = widthPx.toFloat() / iconBitmap.width
        val scaleY = iconBottomPx.toFloat() / iconBitmap.height
        // A uniform scale fits the icon to both width and icon area, centred horizontally with its
        // bottom on the text: a 64 by 64 icon in a 51 by 100 px area scales by 0.797 to about 51
        // by 51, spanning y 49 to 100.
        val scale = min(scaleX, scaleY)
        val dstW = iconBitmap.width * scale
        val dstH = iconBitmap.height * scale
        val left = (widthPx - dstW) / 2f
        val top = iconBottomPx - dstH
        val destRect = RectF(left, top, left + dstW, top + dstH)
        canvas.drawBitmap(iconBitmap, null, destRect, null)
    }

    // Draw text at bottom
    if (text.isNotEmpty()) {
        // The baseline sits one ascent below the icon area, so the text's top meets the icon's
        // bottom.
        val textY = iconBottomPx - textPaint.fontMetrics.ascent
        canvas.drawText(text, widthPx / 2f, textY, textPaint)
    }

    return bitmap
}

private fun createNoGpsBitmap(context: Context, sizePx: Int): Bitmap {
    val drawable = ContextCompat.getDrawable(context, R.drawable.ic_gps)!!
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, sizePx, sizePx)
    drawable.draw(canvas)
    return bitmap
}

private fun createNoSignalBitmap(context: Context, sizePx: Int): Bitmap {
    val drawable = ContextCompat.getDrawable(context, R.drawable.ic_no_signal)!!
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, sizePx, sizePx)
    drawable.draw(canvas)
    return bitmap
}

private fun createPlayBitmap(context: Context, sizePx: Int): Bitmap {
    val drawable = ContextCompat.getDrawable(context, R.drawable.ic_play)!!
    val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, sizePx, sizePx)
    drawable.draw(canvas)
    return bitmap
}

/**
 * Returns null if encoding throws. The writer can return a matrix larger than sizePx, and the
 * bitmap takes the matrix's size.
 */
private fun createQrCodeBitmap(content: String, sizePx: Int): Bitmap? {
    return try {
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, sizePx, sizePx)
        val w = matrix.width
        val h = matrix.height
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
        // Each matrix cell becomes one pixel, black when set; RGB_565 holds no alpha, which a
        // black and white code doesn't need.
        for (x in 0 until w) {
            for (y in 0 until h) {
                bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        bitmap
    } catch (_: Exception) {
        null
    }
}

private fun createRotatedArrowBitmap(context: Context, angle: Float, sizePx: Int, blackArrow: Boolean = false): Bitmap {
    val drawable = ContextCompat.getDrawable(context, R.drawable.ic_wind_arrow)!!

    if (blackArrow) {
        drawable.setTint(Color.BLACK)
    }

    // Inset the arrow so it isn't clipped when rotated
    val scale = 1.3f
    // Insets the drawable on each edge by (1 - 1.3 / sqrt 2) / 2 of the side, about 4% or 4 px at
    // 100 px, never below zero.
    val offset = (sizePx * (1f - scale / kotlin.math.sqrt(2f)) / 2f).toInt().coerceAtLeast(0)

    val temp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(temp)
    drawable.setBounds(offset, offset, sizePx - offset, sizePx - offset)
    drawable.draw(canvas)

    val matrix = android.graphics.Matrix().apply {
        postRotate(angle, sizePx / 2f, sizePx / 2f)
    }
    // createBitmap with a rotation matrix returns the rotated bounds, so angles that aren't
    // multiples of 90 give a result larger than sizePx. ContentScale.Fit scales it back into the
    // arrow's size, and filter = true smooths the rotated pixels.
    return Bitmap.createBitmap(temp, 0, 0, sizePx, sizePx, matrix, true)
}

/**
 * Renders side field values as a bitmap: label above value when the rows fit,
 * otherwise value only.
 */
internal fun createSideFieldsBitmap(
    values: List<SideFieldValue>,
    widthPx: Int,
    heightPx: Int,
    density: Float,
    isDarkText: Boolean = false,
    fontScale: Float = 1.0f,
    isPortrait: Boolean = false
): Bitmap {
    val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    // Base sizes in pixels: at density 2 and scale 1, values are 42 px, labels 18 px and the gap 4
    // px.
    val valueSizeBase = 21f * density * fontScale
    val labelSizeBase = 9f * density
    val labelSize = labelSizeBase * fontScale
    val gapPx = density * 2f
    val valid = values.filterNotNull()

    // Row heights with and without labels
    val minTwoLinePx = valueSizeBase + labelSize + gapPx
    val minSlotHPx = valueSizeBase + gapPx
    // A labelled slot needs value + label + gap (64 px in that example) and a value-only slot
    // needs value + gap (46 px). isPortrait forces zero labelled slots, and a 240 px column fits 3
    // labelled or 5 value-only slots.
    val maxCountFull = if (isPortrait) 0 else (heightPx / minTwoLinePx).toInt()
    val maxCountFit = (heightPx / minSlotHPx).toInt().coerceAtLeast(1)
    val valueOnly: Boolean
    val toShow: List<SideFieldValue>
    // Choice order: all with labels, all without, as many as fit with labels, then as many as fit
    // without. At 240 px, 3 fields keep labels, 5 go value-only, and 6 are cut to the first 3 with
    // labels.
    if (maxCountFull >= valid.size) {
        toShow = valid
        valueOnly = false
    } else if (maxCountFit >= valid.size) {
        toShow = valid
        valueOnly = true
    } else if (maxCountFull > 0) {
        toShow = valid.take(maxCountFull)
        valueOnly = false
    } else {
        toShow = valid.take(maxCountFit)
        valueOnly = true
    }

    // Equal slots; coerceAtLeast(1) avoids an infinite slot height when nothing is shown.
    val slotH = heightPx.toFloat() / toShow.size.coerceAtLeast(1)
    val pad = widthPx * 0.08f
    val usableW = widthPx - pad
    // Value text takes 80% of a value-only slot or 48% of a labelled one, never above the base:
    // labelled 80 px slots give 38.4 px.
    var valSize = (slotH * (if (valueOnly) 0.80f else 0.48f)).coerceAtMost(valueSizeBase)
    val testPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = valSize; typeface = Typeface.DEFAULT_BOLD }
    val testSuffix = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = valSize * 0.6f; typeface = Typeface.DEFAULT_BOLD }
    val maxVal = toShow.maxOfOrNull { sv ->
        val vw = testPaint.measureText(sv.value)
        if (isPortrait) vw else vw + testSuffix.measureText(sv.suffix)
    } ?: 0f
    // If the widest value plus its suffix (the suffix is left out in portrait) exceeds the usable
    // width, the size shrinks in proportion: a 90 px value in a 66 px column (60.7 px usable)
    // takes 38.4 down to about 25.9.
    if (maxVal > usableW) valSize = (valSize * usableW / maxVal).coerceAtMost(valueSizeBase)

    var finalLabelSize = 0f
    if (!valueOnly) {
        // The lower label bound splits the height into slots of 30 dp plus gap, capped at the
        // field count (240 px at density 2 gives 3), and takes 26% of that slot, at most the
        // unscaled label base.
        val fitCount = (heightPx / (30f * density + gapPx)).toInt().coerceIn(1, valid.size.coerceAtLeast(1))
        val minLabelSize = (heightPx.toFloat() / fitCount * 0.26f).coerceAtMost(labelSizeBase)
        // The label is 26% of the slot, at most the scaled label size. coerceAtLeast runs last, so
        // the lower bound wins if the two conflict; in the 240 px example both are 18 px.
        finalLabelSize = (slotH * 0.26f).coerceAtMost(labelSize).coerceAtLeast(minLabelSize)
    }
    if (!valueOnly && finalLabelSize > 0) {
        val labelMaxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = finalLabelSize; typeface = Typeface.DEFAULT }
        val maxLbl = toShow.maxOfOrNull { labelMaxPaint.measureText(it.label) } ?: 0f
        // Labels wider than the usable width shrink in proportion, as values do.
        if (maxLbl > usableW) finalLabelSize *= usableW / maxLbl
    }
    val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (isDarkText) Color.parseColor("#555555") else Color.parseColor("#AAAAAA")
        textSize = finalLabelSize; typeface = Typeface.DEFAULT; textAlign = Paint.Align.LEFT
    }
    val suffixPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (isDarkText) Color.parseColor("#555555") else Color.parseColor("#AAAAAA")
        textSize = valSize * 0.6f; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.LEFT
    }
    val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (isDarkText) Color.BLACK else Color.WHITE
        textSize = valSize; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.LEFT
    }
    val customPaint: (Int, Float) -> Paint = { color, size ->
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Keeps customColor's RGB and forces full opacity, so a colour with zero alpha still
            // shows.
            this.color = (0xFF000000.toInt()) or (color and 0x00FFFFFF)
            textSize = size; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.LEFT
        }
    }

    toShow.forEachIndexed { i, sv ->
        val centerY = slotH * (i + 0.5f)
        val vPaint = if (sv.customColor != null) customPaint(sv.customColor, valSize) else valuePaint

        if (!valueOnly) {
            val valH = -vPaint.fontMetrics.ascent + vPaint.fontMetrics.descent
            val lblH = -labelPaint.fontMetrics.ascent + labelPaint.fontMetrics.descent
            val stackH = valH + lblH
            // Centres the label-plus-value stack in the slot: the label's top lands at centerY -
            // stackH / 2, and valY puts the value's top right under the label's descent.
            val lblY = centerY - stackH / 2f - labelPaint.fontMetrics.ascent
            val valY = lblY + labelPaint.fontMetrics.descent - vPaint.fontMetrics.ascent
            canvas.drawText(sv.label, pad, lblY, labelPaint)
            canvas.drawText(sv.value, pad, valY, vPaint)
            if (sv.suffix.isNotEmpty()) {
                val x = pad + vPaint.measureText(sv.value)
                // Aligns the suffix's top with the value's top; the suffix is drawn at 60% of the
                // value size.
                val suffixY = valY + vPaint.fontMetrics.ascent - suffixPaint.fontMetrics.ascent
                canvas.drawText(sv.suffix, x, suffixY, suffixPaint)
            }
        } else {
            // Puts the middle of the value's ascent-to-descent box on centerY.
            val valY = centerY - vPaint.fontMetrics.ascent / 2f - vPaint.fontMetrics.descent / 2f
            val valW = vPaint.measureText(sv.value)
            val suffixW = if (sv.suffix.isNotEmpty()) suffixPaint.measureText(sv.suffix) else 0f
            val totalW = pad + valW + suffixW
            canvas.drawText(sv.value, pad, valY, vPaint)
            // In value-only mode the suffix is left out when it would run past the bitmap's right
            // edge; labelled mode draws it without this check.
            if (sv.suffix.isNotEmpty() && totalW <= widthPx) {
                val x = pad + valW
                val suffixY = valY + vPaint.fontMetrics.ascent - suffixPaint.fontMetrics.ascent
                canvas.drawText(sv.suffix, x, suffixY, suffixPaint)
            }
        }
    }
    return bitmap
}

/**
 * Weather values are rounded to whole numbers except visibility, which keeps one decimal. A null
 * field or unknown key gives null so resolveSideField reaches its placeholder; pm25 and aqi carry
 * aqiColor as the value colour.
 */
private fun extractSideField(response: WeatherResponse, key: String, settings: ValdeRioSettings, tempUnits: String = "C"): SideFieldValue? {
    return when (key) {
        "windSpeed" -> {
            val v = response.windSpeed
            if (v != null) SideFieldValue("WIND", "%.0f".format(v)) else null
        }
        "windGusts" -> {
            val v = response.windGusts
            if (v != null) SideFieldValue("GUSTS", "%.0f".format(v)) else null
        }
        "windChill" -> {
            val v = response.windChill
            if (v != null) SideFieldValue("CHILL", "%.0f".format(v), "°$tempUnits") else null
        }
        "temperature" -> {
            val v = response.temperature
            if (v != null) SideFieldValue("TEMP", "%.0f".format(v), "°$tempUnits") else null
        }
        "feelsLike" -> {
            val v = response.feelsLike
            if (v != null) SideFieldValue("FEELS", "%.0f".format(v), "°$tempUnits") else null
        }
        "humidity" -> {
            val v = response.humidity
            if (v != null) SideFieldValue("HUM", "%.0f".format(v), "%") else null
        }
        "dewPoint" -> {
            val v = response.dewPoint
            if (v != null) SideFieldValue("DEW", "%.0f".format(v), "°$tempUnits") else null
        }
        "rainChance" -> {
            val v = response.rainChance
            if (v != null) SideFieldValue("RAIN", "%.0f".format(v), "%") else null
        }
        "visibility" -> {
            val v = response.visibility
            if (v != null) SideFieldValue("VIS", "%.1f".format(v)) else null
        }
        "pm25" -> {
            val v = response.pm25
            if (v != null) SideFieldValue("PM2.5", "%.0f".format(v), customColor = response.aqiColor) else null
        }
        "aqi" -> {
            val v = response.aqi
            if (v != null) SideFieldValue("AQI", "%.0f".format(v), customColor = response.aqiColor) else null
        }
        "ozone" -> {
            val v = response.ozone
            if (v != null) SideFieldValue("OZONE", "%.0f".format(v)) else null
        }
        "uvIndex" -> {
            val v = response.uvIndex
            if (v != null) SideFieldValue("UV", "%.0f".format(v)) else null
        }
        "lightningDistance" -> {
            val v = response.lightningDistance
            if (v != null) SideFieldValue("LTNG", "%.0f".format(v)) else null
        }
        else -> null
    }
}

/**
 * Returns a "0" placeholder for a weather side field whose data hasn't arrived yet
 * (e.g. weather response is null, or the specific field was not returned).
 */
private fun extractSideFieldPlaceholder(key: String, tempUnits: String = "C"): SideFieldValue? {
    // Covers the same keys as extractSideField, so a weather key always shows something; any other
    // key returns null and its slot is removed.
    return when (key) {
        "windSpeed" -> SideFieldValue("WIND", "0")
        "windGusts" -> SideFieldValue("GUSTS", "0")
        "windChill" -> SideFieldValue("CHILL", "0", "°$tempUnits")
        "temperature" -> SideFieldValue("TEMP", "0", "°$tempUnits")
        "feelsLike" -> SideFieldValue("FEELS", "0", "°$tempUnits")
        "humidity" -> SideFieldValue("HUM", "0", "%")
        "dewPoint" -> SideFieldValue("DEW", "0", "°$tempUnits")
        "rainChance" -> SideFieldValue("RAIN", "0", "%")
        "visibility" -> SideFieldValue("VIS", "0")
        "pm25" -> SideFieldValue("PM2.5", "0")
        "aqi" -> SideFieldValue("AQI", "0")
        "ozone" -> SideFieldValue("OZONE", "0")
        "uvIndex" -> SideFieldValue("UV", "0")
        "lightningDistance" -> SideFieldValue("LTNG", "0")
        else -> null
    }
}

internal fun createAlertBitmap(text: String, widthPx: Int, heightPx: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    // Text is 65% of the banner height and the padding 20% of that: a 15 px banner gives 9.75 px
    // text and a 1.95 px pad.
    val textSizePx = heightPx * 0.65f

    // Dark translucent background with padding
    val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(200, 0, 0, 0)
        style = Paint.Style.FILL
    }
    val pad = textSizePx * 0.2f

    // Text
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = textSizePx
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }
    // This baseline centres the text's ascent-to-descent box on the banner's middle.
    val textY = heightPx / 2f - (textPaint.descent() + textPaint.ascent()) / 2f

    val textW = textPaint.measureText(text)
    // The pill spans the text width plus two pads on each side and the text height plus one pad
    // above and below, with a corner radius of two pads, centred like the text.
    val bgLeft = widthPx / 2f - textW / 2f - pad * 2f
    val bgRight = widthPx / 2f + textW / 2f + pad * 2f
    val bgTop = textY + textPaint.ascent() - pad
    val bgBottom = textY + textPaint.descent() + pad

    canvas.drawRoundRect(bgLeft, bgTop, bgRight, bgBottom, pad * 2f, pad * 2f, bgPaint)
    canvas.drawText(text, widthPx / 2f, textY, textPaint)
    return bitmap
}

internal fun createUnitsDirBitmap(units: String, dir: String, widthPx: Int, heightPx: Int, blackArrow: Boolean = false, centerVertically: Boolean = false): Bitmap {
    val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)

    // Sizes scale with the bitmap height: at 56 px, label 9, value 17 and padding 2 px; at 112 px,
    // 18, 34 and 4.
    val labelSize = 9f * heightPx / 56f
    val valueSize = 17f * heightPx / 56f
    val padding = 2f * heightPx / 56f

    val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (blackArrow) Color.parseColor("#555555") else Color.parseColor("#AAAAAA")
        textSize = labelSize
        typeface = Typeface.DEFAULT
        textAlign = Paint.Align.CENTER
    }
    val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (blackArrow) Color.BLACK else Color.WHITE
        textSize = valueSize
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }

    val cx = widthPx / 2f
    val dirY: Float
    val unitY: Float
    // With centerVertically, the direction's descent ends at 87% of the height and the units
    // baseline sits one padding above the direction's top. Otherwise the units baseline is at
    // mid-height minus descent and padding, with the direction just below it.
    if (centerVertically) {
        // Direction near the bottom, units just above it
        dirY = heightPx * 0.87f - valuePaint.fontMetrics.descent
        unitY = dirY + valuePaint.fontMetrics.ascent - labelPaint.fontMetrics.descent - padding
    } else {
        // Units above the middle, direction below
        unitY = heightPx / 2f - labelPaint.fontMetrics.descent - padding
        dirY = unitY + labelPaint.fontMetrics.descent - valuePaint.fontMetrics.ascent - padding
    }

    canvas.drawText(units, cx, unitY, labelPaint)
    canvas.drawText(dir, cx, dirY, valuePaint)

    return bitmap
}

/**
 * Sleet shares the snow image in every variant; unknown names give null, so no icon is drawn.
 */
private fun forecastIconToFilename(icon: String): String? = when (icon) {
    "clear-day" -> "sun.png"
    "clear-night" -> "night.png"
    "partly-cloudy-day" -> "partlycloudyday.png"
    "partly-cloudy-night" -> "partlycloudynight.png"
    "cloudy" -> "cloudy.png"
    "rain" -> "rain.png"
    "snow" -> "snow.png"
    "sleet" -> "snow.png"
    "wind" -> "wind.png"
    "fog" -> "fog.png"
    "clear-day-inverse" -> "sun_inverse.png"
    "clear-night-inverse" -> "night_inverse.png"
    "partly-cloudy-day-inverse" -> "partlycloudyday_inverse.png"
    "partly-cloudy-night-inverse" -> "partlycloudynight_inverse.png"
    "cloudy-inverse" -> "cloudy_inverse.png"
    "rain-inverse" -> "rain_inverse.png"
    "snow-inverse" -> "snow_inverse.png"
    "sleet-inverse" -> "snow_inverse.png"
    "wind-inverse" -> "wind_inverse.png"
    "fog-inverse" -> "fog_inverse.png"
    "clear-day-alt" -> "sun_alt.png"
    "clear-night-alt" -> "night_alt.png"
    "partly-cloudy-day-alt" -> "partlycloudyday_alt.png"
    "partly-cloudy-night-alt" -> "partlycloudynight_alt.png"
    "cloudy-alt" -> "cloudy_alt.png"
    "rain-alt" -> "rain_alt.png"
    "snow-alt" -> "snow_alt.png"
    "sleet-alt" -> "snow_alt.png"
    "wind-alt" -> "wind_alt.png"
    "fog-alt" -> "fog_alt.png"
    "clear-day-inverse-alt" -> "sun_inverse_alt.png"
    "clear-night-inverse-alt" -> "night_inverse_alt.png"
    "partly-cloudy-day-inverse-alt" -> "partlycloudyday_inverse_alt.png"
    "partly-cloudy-night-inverse-alt" -> "partlycloudynight_inverse_alt.png"
    "cloudy-inverse-alt" -> "cloudy_inverse_alt.png"
    "rain-inverse-alt" -> "rain_inverse_alt.png"
    "snow-inverse-alt" -> "snow_inverse_alt.png"
    "sleet-inverse-alt" -> "snow_inverse_alt.png"
    "wind-inverse-alt" -> "wind_inverse_alt.png"
    "fog-inverse-alt" -> "fog_inverse_alt.png"
    else -> null
}

/**
 * Every unit but mph converts metres to kilometres; mph converts to miles. 5000 m gives 3.11 in
 * mph and 5.00 otherwise.
 */
private fun formatDistance(meters: Double, units: String): String = when (units) {
    "ms" -> "%.2f".format(meters / 1000)
    "mph" -> "%.2f".format(meters / 1609.34)
    else -> "%.2f".format(meters / 1000)
}

/**
 * Shows h:mm from one hour on and m:ss below it: 3725 s gives 1:02 and 125 s gives 2:05; fractions
 * of a second are dropped.
 */
private fun formatElapsed(seconds: Double): String {
    val s = seconds.toLong()
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) "%d:%02d".format(h, m) else "%d:%02d".format(m, sec)
}

/**
 * Input is in m/s, and unknown units fall back to km/h: 5 m/s gives 18.0, or 11.2 in mph and 9.7
 * in knots.
 */
private fun formatSpeed(meterPerSec: Double, units: String): String = when (units) {
    "ms" -> "%.1f".format(meterPerSec)
    "mph" -> "%.1f".format(meterPerSec * 2.23694)
    "knots" -> "%.1f".format(meterPerSec * 1.94384)
    else -> "%.1f".format(meterPerSec * 3.6)
}

private fun headingToCompass(heading: Float): String {
    val dirs = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
    // Adding 22.5 centres each 45° sector on its direction, and % 8 folds 360 back to N: 350 gives
    // 372.5 / 45 = 8 and so N, 100 gives 2 and so E. Expects headings from 0 up to 360.
    return dirs[((heading + 22.5f) / 45).toInt() % 8]
}

internal fun loadForecastIcon(context: Context, iconName: String): Bitmap? {
    // A cache hit returns before the name lookup; a name with no file mapping returns null without
    // touching assets.
    forecastIconCache[iconName]?.let { return it }
    val filename = forecastIconToFilename(iconName) ?: return null
    return try {
        // use closes the asset stream. decodeStream can return null, which is returned but not
        // cached, so it is retried next time; an exception is logged and yields null.
        context.assets.open("weathericons/$filename").use { BitmapFactory.decodeStream(it) }
            .also { if (it != null) forecastIconCache[iconName] = it }
    } catch (e: Exception) {
        Log.e(ValdeRioExtension.TAG, "loadForecastIcon: failed for $filename", e)
        null
    }
}
