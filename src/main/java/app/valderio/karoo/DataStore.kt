/*
 * Persists the app's settings, payment state and device code in one Preferences DataStore.
 * saveSettings writes a whole ValdeRioSettings in one edit, and streamSettings maps each stored
 * snapshot back onto a ValdeRioSettings, using defaults for keys that are missing. Flags are
 * stored as "true"/"false" strings and floats as strings, so reads must parse them back. The
 * payment type gates features through allowedSourcesForPt, minIntervalMinForPt, applyPaidDefaults
 * (which fills empty side fields) and downgradeFieldsForPt (which trims them). getActiveQuint
 * prefers a stored device code and otherwise derives an ID by hashing.
 */
package app.valderio.karoo

import android.content.Context
import android.provider.Settings
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.security.MessageDigest

/**
 * One DataStore backs the file "valderio", and every function here goes through this property.
 * Keeping it a single top-level delegate keeps them all on the same instance.
 */
val Context.valdeRioDataStore: DataStore<Preferences> by preferencesDataStore(name = "valderio")

/**
 * Each key's name is the persisted identifier, so renaming one makes old values read as null and
 * fall back to defaults. Each key's type must match what saveSettings writes, which is why the
 * boolean flags use string keys.
 */
val SPEED_UNITS_KEY = stringPreferencesKey("speed_units")
val SOURCE_KEY = intPreferencesKey("weather_source")
val SIDE_FIELD_1_KEY = stringPreferencesKey("side_field_1")
val SIDE_FIELD_2_KEY = stringPreferencesKey("side_field_2")
val SIDE_FIELD_3_KEY = stringPreferencesKey("side_field_3")
val SIDE_FIELD_4_KEY = stringPreferencesKey("side_field_4")
val SIDE_FIELD_5_KEY = stringPreferencesKey("side_field_5")
val UPDATE_INTERVAL_KEY = intPreferencesKey("update_interval_min")
val SHOW_RADAR_KEY = stringPreferencesKey("show_radar")
val RADAR_ZOOM_KEY = intPreferencesKey("radar_zoom")
val RADAR_STYLE_KEY = intPreferencesKey("radar_style")
val RADAR_COLOR_KEY = intPreferencesKey("radar_color")
val SHOW_FORECAST_KEY = stringPreferencesKey("show_forecast")
val SIDE_FIELD_FONT_SCALE_KEY = stringPreferencesKey("side_field_font_scale")
val PAYMENT_TYPE_KEY = intPreferencesKey("payment_type")
val DEVICE_CODE_KEY = stringPreferencesKey("device_code")
val PAYMENT_INFO_KEY = stringPreferencesKey("payment_info")
val SUBSCRIPTION_ACTIVE_KEY = booleanPreferencesKey("subscription_active")
val ALIAS_KEY = stringPreferencesKey("alias")
val ENABLED_KEY = stringPreferencesKey("enabled")
val HOST_KEY = stringPreferencesKey("host")
val INTERVAL_KEY = intPreferencesKey("interval")
val LABEL_KEY = stringPreferencesKey("label")
val NICKNAME_KEY = stringPreferencesKey("nickname")
val PORT_KEY = intPreferencesKey("port")
val COURSE_POINT_LEAD_METRES_KEY = intPreferencesKey("course_point_lead_metres")
val THREE_MONTH_DAYS_KEY = intPreferencesKey("three_month_days")
val RADAR_RANGE_METRES_KEY = intPreferencesKey("radar_range_metres")
val ARROW_GAIN_KEY = stringPreferencesKey("arrow_gain")
val STRAVA_WEBHOOK_URL_KEY = stringPreferencesKey("strava_webhook_url")
val TREE_CANOPY_METRES_KEY = stringPreferencesKey("tree_canopy_metres")

/**
 * A null or unlisted payment type falls to the else branch and gets every source. For example,
 * pt=1 is unrestricted, pt=3 gets the five listed sources and pt=0 or pt=2 get only source 0.
 */
fun allowedSourcesForPt(pt: Int?): List<Int> = when (pt) {
    0, 2 -> listOf(0)
    3 -> listOf(0, 1, 2, 5, 6)
    else -> ValdeRioSettings.WEATHER_SOURCES   // other payment types: unrestricted
}

/** Minimum allowed update interval (minutes) per payment type */
fun minIntervalMinForPt(pt: Int?): Int = when (pt) {
    // A null payment type falls to the else branch, giving the 5-minute floor. For example, pt=2
    // yields 15.
    0 -> 60
    2 -> 15
    3 -> 10
    else -> 5
}

// ---------------------------------------------------------------------------
// Save
// ---------------------------------------------------------------------------

suspend fun saveSettings(context: Context, settings: ValdeRioSettings) {
    // All fields are written inside one edit transaction, so a collector of streamSettings never
    // sees a half-saved settings object. Every call overwrites all of these keys.
    context.valdeRioDataStore.edit { p ->
        p[SPEED_UNITS_KEY] = settings.speedUnits
        p[SOURCE_KEY] = settings.weatherSource
        p[SIDE_FIELD_1_KEY] = settings.sideField1
        p[SIDE_FIELD_2_KEY] = settings.sideField2
        p[SIDE_FIELD_3_KEY] = settings.sideField3
        p[SIDE_FIELD_4_KEY] = settings.sideField4
        p[SIDE_FIELD_5_KEY] = settings.sideField5
        p[UPDATE_INTERVAL_KEY] = settings.updateIntervalMin
        // Booleans are stored as strings to match the string-typed key, and streamSettings parses
        // them back with toBoolean.
        p[SHOW_RADAR_KEY] = if (settings.showRadar) "true" else "false"
        p[RADAR_ZOOM_KEY] = settings.radarZoom
        p[RADAR_STYLE_KEY] = settings.radarStyle
        p[RADAR_COLOR_KEY] = settings.radarColor
        p[SHOW_FORECAST_KEY] = if (settings.showForecast) "true" else "false"
        // The float is stored through toString and read back with toFloatOrNull, so a stored
        // string that does not parse falls back to the default.
        p[SIDE_FIELD_FONT_SCALE_KEY] = settings.sideFieldFontScale.toString()
        p[ALIAS_KEY] = settings.alias
        p[ENABLED_KEY] = if (settings.enabled) "true" else "false"
        p[HOST_KEY] = settings.host
        p[INTERVAL_KEY] = settings.interval
        p[LABEL_KEY] = settings.label
        p[NICKNAME_KEY] = settings.nickname
        p[PORT_KEY] = settings.port
        p[COURSE_POINT_LEAD_METRES_KEY] = settings.coursePointLeadMetres
        p[THREE_MONTH_DAYS_KEY] = settings.threeMonthDays
        p[RADAR_RANGE_METRES_KEY] = settings.radarRangeMetres
        p[ARROW_GAIN_KEY] = settings.arrowGain.toString()
        p[STRAVA_WEBHOOK_URL_KEY] = settings.stravaWebhookUrl
        p[TREE_CANOPY_METRES_KEY] = settings.treeCanopyMetres
    }
}

/**
 * Only the payment type key is written here. Side fields, source, radar and forecast stay as they
 * are unless applyPaidDefaults or downgradeFieldsForPt is also called.
 */
suspend fun savePaymentType(context: Context, pt: Int) {
    context.valdeRioDataStore.edit { p ->
        p[PAYMENT_TYPE_KEY] = pt
    }
}

suspend fun savePaymentInfo(context: Context, info: String) {
    context.valdeRioDataStore.edit { p ->
        p[PAYMENT_INFO_KEY] = info
    }
}

suspend fun saveDeviceCode(context: Context, code: String) {
    context.valdeRioDataStore.edit { p ->
        p[DEVICE_CODE_KEY] = code
    }
}

suspend fun saveSubscriptionActive(context: Context, active: Boolean) {
    context.valdeRioDataStore.edit { p ->
        p[SUBSCRIPTION_ACTIVE_KEY] = active
    }
}

/** Reads all stored settings, using the defaults of [ValdeRioSettings] for unset values. */
fun streamSettings(context: Context): Flow<ValdeRioSettings> =
    context.valdeRioDataStore.data.map { p ->
        val defaults = ValdeRioSettings()
        // Each property starts from a fresh default and is replaced only when its key exists.
        // toBoolean yields true only for "true", ignoring case, so any other stored string becomes
        // false rather than the default. A new object is emitted on every DataStore change,
        // including changes to unrelated keys.
        defaults.copy(
            speedUnits = p[SPEED_UNITS_KEY] ?: defaults.speedUnits,
            weatherSource = p[SOURCE_KEY] ?: defaults.weatherSource,
            sideField1 = p[SIDE_FIELD_1_KEY] ?: defaults.sideField1,
            sideField2 = p[SIDE_FIELD_2_KEY] ?: defaults.sideField2,
            sideField3 = p[SIDE_FIELD_3_KEY] ?: defaults.sideField3,
            sideField4 = p[SIDE_FIELD_4_KEY] ?: defaults.sideField4,
            sideField5 = p[SIDE_FIELD_5_KEY] ?: defaults.sideField5,
            updateIntervalMin = p[UPDATE_INTERVAL_KEY] ?: defaults.updateIntervalMin,
            showRadar = p[SHOW_RADAR_KEY]?.toBoolean() ?: defaults.showRadar,
            radarZoom = p[RADAR_ZOOM_KEY] ?: defaults.radarZoom,
            radarStyle = p[RADAR_STYLE_KEY] ?: defaults.radarStyle,
            radarColor = p[RADAR_COLOR_KEY] ?: defaults.radarColor,
            showForecast = p[SHOW_FORECAST_KEY]?.toBoolean() ?: defaults.showForecast,
            sideFieldFontScale = p[SIDE_FIELD_FONT_SCALE_KEY]?.toFloatOrNull() ?: defaults.sideFieldFontScale,
            alias = p[ALIAS_KEY] ?: defaults.alias,
            enabled = p[ENABLED_KEY]?.toBoolean() ?: defaults.enabled,
            host = p[HOST_KEY] ?: defaults.host,
            interval = p[INTERVAL_KEY] ?: defaults.interval,
            label = p[LABEL_KEY] ?: defaults.label,
            nickname = p[NICKNAME_KEY] ?: defaults.nickname,
            port = p[PORT_KEY] ?: defaults.port,
            coursePointLeadMetres = p[COURSE_POINT_LEAD_METRES_KEY] ?: defaults.coursePointLeadMetres,
            threeMonthDays = p[THREE_MONTH_DAYS_KEY] ?: defaults.threeMonthDays,
            radarRangeMetres = p[RADAR_RANGE_METRES_KEY] ?: defaults.radarRangeMetres,
            arrowGain = p[ARROW_GAIN_KEY]?.toFloatOrNull() ?: defaults.arrowGain,
            stravaWebhookUrl = p[STRAVA_WEBHOOK_URL_KEY] ?: defaults.stravaWebhookUrl,
            treeCanopyMetres = p[TREE_CANOPY_METRES_KEY] ?: defaults.treeCanopyMetres,
        )
    }

/**
 * These single-key streams emit null while the key has never been written.
 */
fun streamDeviceCode(context: Context): Flow<String?> =
    context.valdeRioDataStore.data.map { it[DEVICE_CODE_KEY] }

fun streamPaymentType(context: Context): Flow<Int?> =
    context.valdeRioDataStore.data.map { it[PAYMENT_TYPE_KEY] }

fun streamSubscriptionActive(context: Context): Flow<Boolean?> =
    context.valdeRioDataStore.data.map { it[SUBSCRIPTION_ACTIVE_KEY] }

fun streamPaymentInfo(context: Context): Flow<String?> =
    context.valdeRioDataStore.data.map { it[PAYMENT_INFO_KEY] }

/**
 * Stores [speedUnits] only if no speed unit has been saved yet.
 * No-op for all subsequent calls (key already present).
 */
suspend fun initSpeedUnitsIfNeeded(context: Context, speedUnits: String) {
    // The null check and the write run inside the same edit transaction, so two concurrent first
    // calls cannot both store a value.
    context.valdeRioDataStore.edit { p ->
        if (p[SPEED_UNITS_KEY] == null) p[SPEED_UNITS_KEY] = speedUnits
    }
}

/**
 * Fills side fields that are unset or "none" with defaults for the given payment type.
 * Only fills "none" slots — never overwrites a field the user already chose.
 * Payment types 3 and above also enable radar and forecast.
 * @param pt The new payment type.
 */
suspend fun applyPaidDefaults(context: Context, pt: Int) {
    // The thresholds are checked from highest to lowest, so the first match wins. For example,
    // pt=3 gives three defaults, and pt of 1 or below gives an empty list, which leaves every
    // field untouched.
    val defaults = when {
        pt >= 4 -> listOf("temperature", "humidity", "rainChance", "windGusts", "aqi")
        pt >= 3 -> listOf("temperature", "humidity", "rainChance")
        pt >= 2 -> listOf("temperature")
        else -> listOf()
    }
    val enableForecast = pt >= 3
    val enableRadar    = pt >= 3
    context.valdeRioDataStore.edit { p ->
        val fieldKeys = listOf(
            SIDE_FIELD_1_KEY, SIDE_FIELD_2_KEY, SIDE_FIELD_3_KEY,
            SIDE_FIELD_4_KEY, SIDE_FIELD_5_KEY,
        )
        // Index i fills slot i+1. The defaults list never exceeds five entries, so fieldKeys[i]
        // stays in range. Slots beyond the list's length are never touched.
        defaults.forEachIndexed { i, default ->
            if ((p[fieldKeys[i]] ?: "none") == "none")
                p[fieldKeys[i]] = default
        }
        // These flags are only ever switched on here and never off, so a lower payment type leaves
        // any earlier true value in place.
        if (enableForecast) p[SHOW_FORECAST_KEY] = "true"
        if (enableRadar)    p[SHOW_RADAR_KEY]    = "true"
    }
}

/**
 * Clears the side fields beyond the slot budget allowed by [pt], and resets the
 * data source to 0 for payment types 0 and 2.
 */
suspend fun downgradeFieldsForPt(context: Context, pt: Int) {
    // Zero or negative payment types keep 1 slot, types 1 and 2 keep 3, and types 3 and above keep
    // all 5. For example, pt=2 sets slots 4 and 5 to "none".
    val maxFields = when {
        pt >= 3 -> 5
        pt < 1  -> 1
        else    -> 3
    }
    context.valdeRioDataStore.edit { p ->
        val fieldKeys = listOf(
            SIDE_FIELD_1_KEY, SIDE_FIELD_2_KEY, SIDE_FIELD_3_KEY,
            SIDE_FIELD_4_KEY, SIDE_FIELD_5_KEY,
        )
        // Only slots at index maxFields or higher are overwritten, so slots within the budget keep
        // whatever the user chose.
        fieldKeys.forEachIndexed { i, key ->
            if (i >= maxFields) p[key] = "none"
        }
        // Payment types 0 and 2 may only use source 0 (see allowedSourcesForPt)
        if (pt == 0 || pt == 2)
            // Any other payment type keeps its stored source unchanged.
            p[SOURCE_KEY] = 0
    }
}

/** Returns the stored device code ([DEVICE_CODE_KEY]) if present;
 *  otherwise falls back to the locally derived quint. */
suspend fun getActiveQuint(context: Context): String =
    context.valdeRioDataStore.data
        .map { it[DEVICE_CODE_KEY] }
        .first()
        ?: loadQuint(context)

// ---------------------------------------------------------------------------
// Quint (deterministic device ID)
// ---------------------------------------------------------------------------

fun loadQuint(context: Context): String {
    // The result is a function of ANDROID_ID and the package name only, so it stays the same for
    // this app on a device until ANDROID_ID changes.
    @Suppress("HardwareIds")
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    val raw = "$androidId:${context.packageName}"
    // A SHA-256 digest is 32 bytes, and the input string is encoded with Kotlin's default UTF-8
    // charset.
    val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
    // Each byte becomes two lowercase hex digits, for 64 characters in total, and take(40) keeps
    // the first 40 of them.
    return digest.joinToString("") { "%02x".format(it) }.take(40)
}
