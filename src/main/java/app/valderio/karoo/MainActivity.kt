/*
 * Shows a dark-themed, scrollable settings screen in a single activity, and asks for fine location
 * permission at start if it has not been granted. The screen collects five streams (settings,
 * payment type, device code, subscription flag and payment info) into Compose state. Each control
 * writes a copy of the settings object back to that state and then saves it in a coroutine. The
 * payment type works as a tier number that decides which weather sources, update intervals,
 * forecast and radar options, and how many left side fields are offered. When the payment type is
 * unset or 0 with an active subscription, or the payment info is "Trial", the screen shows the
 * device code and a QR bitmap built by generateQrCode.
 */
package app.valderio.karoo

import android.graphics.Bitmap
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Hosts the settings screen. The permission launcher is a field because registerForActivityResult
 * must be called before the activity reaches the started state, and field initialisers run during
 * construction.
 */
class MainActivity : ComponentActivity() {
    // The permission result needs no handling here
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    /**
     * The permission request does not wait for an answer, because setContent runs right after it.
     * The screen therefore appears whether the dialog is granted, denied or still open.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Request location permission
        if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            locationPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION)
        }
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                // Passes the activity so that the composable can call generateQrCode on it.
                SettingsScreen(this@MainActivity)
            }
        }
    }

    /**
     * Everything here lives in remember state, so it resets when the activity is recreated and the
     * streams are collected again. The initial values (default settings and nulls) are what the
     * first frames draw before any stream emits.
     */
    @Composable
    fun SettingsScreen(
        activity: MainActivity
    ) {
        val scope = rememberCoroutineScope()
        // Starts from a default ValdeRioSettings until the settings stream emits. Every control
        // copies from this state, so each save stores whatever the screen holds at that moment.
        var settings by remember { mutableStateOf(ValdeRioSettings()) }
        // Null means the stream has not emitted yet. A null payment type counts as 0 in the tier
        // comparisons below, but falls into the else branch of fieldLimit.
        var paymentType by remember { mutableStateOf<Int?>(null) }
        var deviceCode by remember { mutableStateOf<String?>(null) }
        var subscriptionActive by remember { mutableStateOf<Boolean?>(null) }
        var paymentInfo by remember { mutableStateOf<String?>(null) }
        var qrCodeBitmap by remember { mutableStateOf<Bitmap?>(null) }

        // Load settings from DataStore
        LaunchedEffect(Unit) {
            // collect suspends for as long as the flow keeps emitting, which is why each stream
            // has its own LaunchedEffect. If two collects shared one effect, the second would
            // start only after the first flow completed. Keying on Unit starts each effect once
            // and cancels it when the screen leaves composition.
            streamSettings(this@MainActivity).collect { chgSettings -> settings = chgSettings }
        }
        // Get subscription info
        LaunchedEffect(Unit) {
            streamPaymentType(this@MainActivity).collect { chgPaymentType ->
                paymentType = chgPaymentType
            }
        }
        LaunchedEffect(Unit) {
            streamDeviceCode(this@MainActivity).collect { chgDeviceCode ->
                deviceCode = chgDeviceCode
            }
        }
        LaunchedEffect(Unit) {
            streamSubscriptionActive(this@MainActivity).collect { chgActive ->
                subscriptionActive = chgActive
            }
        }
        LaunchedEffect(Unit) {
            streamPaymentInfo(this@MainActivity).collect { chgInfo ->
                paymentInfo = chgInfo
            }
        }
        // Restarts whenever any of the four keys changes, so the QR is built once the device code
        // arrives, even if the tier state arrived first. For example, paymentType 0 with
        // subscriptionActive true builds a bitmap, and so does paymentType 2 with paymentInfo
        // "Trial". paymentType 2 with any other info does not. The bitmap is never reset here, so
        // hiding it depends on the same condition being repeated around the QR block below.
        LaunchedEffect(deviceCode, paymentType, subscriptionActive, paymentInfo) {
            if (((paymentType == null || paymentType == 0) && subscriptionActive == true) || paymentInfo == "Trial") {
                // Generate QR code for the device
                if (deviceCode != null) {
                    val url = "https://breezeapp.example/${deviceCode}"
                    // The bitmap is built pixel by pixel inside the effect's coroutine, with no
                    // change of dispatcher. A null result clears qrCodeBitmap, and the block below
                    // then shows the code without the scan hint or image.
                    qrCodeBitmap = activity.generateQrCode(url)
                }
            }
        }

        // The Box lets the back image float over the bottom-left corner of the scrolling column.
        // The image takes 54dp plus 10dp of padding, 64dp in all, so the column's 80dp bottom
        // padding lets the last line of text scroll clear of it.
        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(top = 16.dp, bottom = 80.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(id = R.mipmap.ic_launcher),
                        contentDescription = null,
                        modifier = Modifier.size(52.dp)
                    )

                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text("ValdeRio", style = MaterialTheme.typography.headlineSmall)
                        Text(
                            "Wind & Weather",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }

                HorizontalDivider()

                // Registration QR code for trial or unregistered active devices
                if ((((paymentType == null || paymentType == 0) && subscriptionActive == true) || paymentInfo == "Trial")
                    && deviceCode != null
                ) {
                    // Centres the device code and, once it is generated, the QR image. The image
                    // is drawn at 220dp while the bitmap is 400 pixels square by default, so
                    // Compose scales it to fit.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            "Device Code",
                            modifier = Modifier.padding(bottom = 0.dp),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium
                        )
                        // deviceCode is a delegated var, so Kotlin cannot smart-cast it after the
                        // null check in the enclosing if. The !! relies on that check having
                        // passed in this same composition.
                        Text(
                            deviceCode!!,
                            modifier = Modifier.padding(bottom = 4.dp),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.headlineMedium
                        )
                        // Only the scan hint and the image depend on the bitmap. The code text
                        // above appears as soon as the condition holds, even while the bitmap is
                        // still null.
                        if (qrCodeBitmap != null) {
                            Text(
                                "Scan to register",
                                modifier = Modifier.padding(bottom = 0.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text(
                                "or visit breezeapp.example",
                                modifier = Modifier.padding(bottom = 2.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Image(
                                bitmap = qrCodeBitmap!!.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier.size(220.dp)
                            )
                        }
                    }
                    HorizontalDivider()
                }

                // Style/Behavior Group
                DropdownSetting(
                    "Speed Units",
                    ValdeRioSettings.SPEED_UNITS,
                    ValdeRioSettings.SPEED_UNITS_LABELS,
                    settings.speedUnits,
                    onSelected = { selected ->
                        settings = settings.copy(speedUnits = selected)
                        scope.launch { saveSettings(this@MainActivity, settings) }
                    }
                )
                // Narrows the weather sources to those allowed for the current payment type. The
                // labels are filtered from the same zipped pairs, so they stay index-aligned with
                // the values passed to the dropdown.
                val availableSources = allowedSourcesForPt(paymentType)
                val availableSourceLabels = ValdeRioSettings.WEATHER_SOURCES
                    .zip(ValdeRioSettings.WEATHER_SOURCE_LABELS)
                    .filter { (value, _) -> availableSources.contains(value) }
                    .map { (_, label) -> label }
                // When the stored source is not allowed for this tier, the first allowed source is
                // shown instead, but nothing is saved until the user picks one. With allowed
                // sources [0, 1] and a stored 2, the dropdown shows 0 while settings.weatherSource
                // stays 2.
                val selectedSource = if (availableSources.contains(settings.weatherSource)) {
                    settings.weatherSource
                } else {
                    availableSources.first()
                }
                // Values go to the dropdown as strings and come back as a string, which toInt
                // parses before the copy. The state is assigned before the save is launched, so
                // the coroutine reads the updated settings.
                DropdownSetting(
                    "Weather Source",
                    availableSources.map { it.toString() },
                    availableSourceLabels,
                    selectedSource.toString(),
                    onSelected = { selected ->
                        settings = settings.copy(weatherSource = selected.toInt())
                        scope.launch { saveSettings(this@MainActivity, settings) }
                    }
                )
                val minIntervalMin = minIntervalMinForPt(paymentType)
                // Drops intervals below the tier's minimum. Values and labels pass through the
                // same test, which keeps the two lists aligned.
                val availableIntervals = ValdeRioSettings.UPDATE_INTERVALS.filter { it >= minIntervalMin }
                val availableIntervalLabels = ValdeRioSettings.UPDATE_INTERVALS
                    .zip(ValdeRioSettings.UPDATE_INTERVAL_LABELS)
                    .filter { (value, _) -> value >= minIntervalMin }
                    .map { (_, label) -> label }
                // max clamps the shown value, so a stored interval of 5 under a minimum of 15 is
                // displayed as 15. As with the weather source, the clamped value is written back
                // only if the user selects one.
                DropdownSetting(
                    "Update Interval",
                    availableIntervals.map { it.toString() },
                    availableIntervalLabels,
                    max(settings.updateIntervalMin, minIntervalMin).toString(),
                    onSelected = { selected ->
                        settings = settings.copy(updateIntervalMin = selected.toInt())
                        scope.launch { saveSettings(this@MainActivity, settings) }
                    }
                )
                // A null payment type counts as 0 here, so forecast stays unavailable until a tier
                // of 3 or more has loaded.
                val allowForecast = (paymentType ?: 0) >= 3
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Show Forecast", style = MaterialTheme.typography.labelLarge)
                    // The switch shows as on only when both the stored flag and the tier allow it,
                    // and it is disabled below tier 3. The stored flag is left untouched when the
                    // tier drops, so it comes back if the tier rises again.
                    Switch(
                        checked = (settings.showForecast && allowForecast),
                        onCheckedChange = {
                            settings = settings.copy(showForecast = it)
                            scope.launch { saveSettings(this@MainActivity, settings) }
                        },
                        enabled = allowForecast
                    )
                }
                // Radar uses the same tier 3 threshold as forecast. The customization block below
                // also checks for tier 4.
                val allowRadar = (paymentType ?: 0) >= 3
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Show Radar", style = MaterialTheme.typography.labelLarge)
                    Switch(
                        checked = settings.showRadar && allowRadar,
                        onCheckedChange = {
                            settings = settings.copy(showRadar = it)
                            scope.launch { saveSettings(this@MainActivity, settings) }
                        },
                        enabled = allowRadar
                    )
                }

                // Radar customization options
                if (settings.showRadar && allowRadar) {
                    // Tier 3 can turn radar on but sees only the Premium notice. The style, color
                    // and zoom dropdowns appear from tier 4 up: paymentType 3 with radar on shows
                    // the notice, and paymentType 4 shows the three dropdowns.
                    if ((paymentType ?: 0) >= 4) {
                        // Radar values are Ints shown as strings and parsed back with toInt on
                        // selection, the same way as the weather source.
                        DropdownSetting(
                            "Radar Style",
                            ValdeRioSettings.RADAR_STYLES.map { it.toString() },
                            ValdeRioSettings.RADAR_STYLE_LABELS,
                            settings.radarStyle.toString(),
                            onSelected = { selected ->
                                settings = settings.copy(radarStyle = selected.toInt())
                                scope.launch { saveSettings(this@MainActivity, settings) }
                            }
                        )
                        DropdownSetting(
                            "Radar Color",
                            ValdeRioSettings.RADAR_COLORS.map { it.toString() },
                            ValdeRioSettings.RADAR_COLOR_LABELS,
                            settings.radarColor.toString(),
                            onSelected = { selected ->
                                settings = settings.copy(radarColor = selected.toInt())
                                scope.launch { saveSettings(this@MainActivity, settings) }
                            }
                        )
                        DropdownSetting(
                            "Radar Zoom",
                            ValdeRioSettings.RADAR_ZOOM_VALUES.map { it.toString() },
                            ValdeRioSettings.RADAR_ZOOM_LABELS,
                            settings.radarZoom.toString(),
                            onSelected = { selected ->
                                settings = settings.copy(radarZoom = selected.toInt())
                                scope.launch { saveSettings(this@MainActivity, settings) }
                            }
                        )
                    } else {
                        Text(
                            "Radar customization requires Premium subscription",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                HorizontalDivider()
                Text("Left Side Fields", style = MaterialTheme.typography.titleMedium)
                // The font scale is a Float, so its current value is passed in its toString form
                // (1.0f becomes "1.0"). The selection is parsed back with toFloat.
                DropdownSetting(
                    "Side Field Text Size",
                    ValdeRioSettings.SIDE_FIELD_FONT_SCALES,
                    ValdeRioSettings.SIDE_FIELD_FONT_SCALE_LABELS,
                    settings.sideFieldFontScale.toString(),
                    onSelected = { selected ->
                        settings = settings.copy(sideFieldFontScale = selected.toFloat())
                        scope.launch { saveSettings(this@MainActivity, settings) }
                    }
                )
                // Sets how many left fields can be edited: 0 gives 1, 1 or 2 give 3, and every
                // other value gives 5. That includes null before the payment type loads, and any
                // tier from 3 up.
                val fieldLimit = when (paymentType) {
                    0 -> 1
                    1, 2 -> 3
                    else -> 5
                }
                DropdownSetting(
                    "Left Field 1",
                    ValdeRioSettings.SIDE_FIELDS,
                    ValdeRioSettings.SIDE_FIELD_LABELS,
                    settings.sideField1,
                    onSelected = { selected ->
                        settings = settings.copy(sideField1 = selected)
                        scope.launch { saveSettings(this@MainActivity, settings) }
                    }
                )
                // Each further field is shown only up to the limit. Fields that are hidden keep
                // their stored values, because nothing here clears them.
                if (fieldLimit >= 2) {
                    DropdownSetting(
                        "Left Field 2",
                        ValdeRioSettings.SIDE_FIELDS,
                        ValdeRioSettings.SIDE_FIELD_LABELS,
                        settings.sideField2,
                        onSelected = { selected ->
                            settings = settings.copy(sideField2 = selected)
                            scope.launch { saveSettings(this@MainActivity, settings) }
                        }
                    )
                }
                if (fieldLimit >= 3) {
                    DropdownSetting(
                        "Left Field 3",
                        ValdeRioSettings.SIDE_FIELDS,
                        ValdeRioSettings.SIDE_FIELD_LABELS,
                        settings.sideField3,
                        onSelected = { selected ->
                            settings = settings.copy(sideField3 = selected)
                            scope.launch { saveSettings(this@MainActivity, settings) }
                        }
                    )
                }
                // Fields 4 and 5 appear only when the limit is 5, since no branch above yields 4.
                if (fieldLimit >= 4) {
                    DropdownSetting(
                        "Left Field 4",
                        ValdeRioSettings.SIDE_FIELDS,
                        ValdeRioSettings.SIDE_FIELD_LABELS,
                        settings.sideField4,
                        onSelected = { selected ->
                            settings = settings.copy(sideField4 = selected)
                            scope.launch { saveSettings(this@MainActivity, settings) }
                        }
                    )
                }
                if (fieldLimit >= 5) {
                    DropdownSetting(
                        "Left Field 5",
                        ValdeRioSettings.SIDE_FIELDS,
                        ValdeRioSettings.SIDE_FIELD_LABELS,
                        settings.sideField5,
                        onSelected = { selected ->
                            settings = settings.copy(sideField5 = selected)
                            scope.launch { saveSettings(this@MainActivity, settings) }
                        }
                    )
                }
                // The plain identifier is shown only for a known, non-zero payment type. For 0 or
                // null, the code appears only in the QR block at the top, and only when that
                // block's condition holds.
                if (deviceCode != null && paymentType != null && paymentType != 0) {
                    HorizontalDivider()
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Device Identifier", style = MaterialTheme.typography.labelLarge)
                        Text(
                            deviceCode!!,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                HorizontalDivider()
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Status appears only after the payment info stream has emitted a non-null
                    // value.
                    if (paymentInfo != null) {
                        Text(
                            "Status: ${paymentInfo!!}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Text(
                        "ValdeRio K:1.0.1",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        "For support and subscription info, visit breezeapp.example",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            // Back button in the bottom-left corner
            Image(
                painter = painterResource(id = R.drawable.back),
                contentDescription = "Back",
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(bottom = 10.dp)
                    .size(54.dp)
                    .clickable { finish() }
            )
        }
    }

    /**
     * Encodes the text as a ZXing QR matrix and copies it into a bitmap with one setPixel per
     * pixel: black for set bits, white otherwise. Width and height are read from the matrix rather
     * than from size. Any exception during encoding or drawing is caught and turned into null,
     * which the caller stores as is.
     */
    fun generateQrCode(text: String, size: Int = 400): android.graphics.Bitmap? {
        return try {
            val writer = com.google.zxing.qrcode.QRCodeWriter()
            val bitMatrix = writer.encode(text, com.google.zxing.BarcodeFormat.QR_CODE, size, size)
            val width = bitMatrix.width
            val height = bitMatrix.height
            // RGB_565 uses 2 bytes per pixel, which is enough for two colors. At the default size
            // of 400 that is 400 × 400 × 2 = 320,000 bytes.
            val bmp = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.RGB_565)
            // The nested loops make width × height calls, 160,000 at the default size, all on the
            // thread that called this function.
            for (x in 0 until width) {
                for (y in 0 until height) {
                    // bitMatrix[x, y] is Kotlin's index operator mapped onto BitMatrix.get, which
                    // returns true for a dark module.
                    bmp.setPixel(x, y, if (bitMatrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
                }
            }
            bmp
        } catch (e: Exception) {
            null
        }
    }
}
