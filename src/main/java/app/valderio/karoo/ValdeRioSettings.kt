/*
 * Holds the user's options as one serializable value, and its companion holds fixed choice lists
 * for several of them. Each choice list is paired with a label list of the same length, so a
 * stored value and its display text match by index. Side fields are stored by name and turned into
 * numeric ids through a separate map. The other listed options store the chosen value itself.
 */
package app.valderio.karoo

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, properties missing from the input take the defaults below when
 * decoding. Most defaults sit inside the companion's lists: speedUnits "kph" and updateIntervalMin
 * 5 are each at index 0, and radarZoom -3 is at index 1 of RADAR_ZOOM_VALUES.
 */
@Serializable
data class ValdeRioSettings(
    val speedUnits: String = "kph",
    val tempUnits: String = "C",
    val weatherSource: Int = 0,
    val sideField1: String = "none",
    val sideField2: String = "none",
    val sideField3: String = "none",
    val sideField4: String = "none",
    val sideField5: String = "none",
    val updateIntervalMin: Int = 5,
    val showRadar: Boolean = false,
    val radarZoom: Int = -3,
    val radarStyle: Int = 1,
    val radarColor: Int = 7,
    val showForecast: Boolean = false,
    val sideFieldFontScale: Float = 1f,
    val alias: String = "",
    val enabled: Boolean = false,
    val host: String = "",
    val interval: Int = 0,
    val label: String = "",
    val nickname: String = "",
    val port: Int = 0,
    val coursePointLeadMetres: Int = 0,
    val threeMonthDays: Int = 0,
    val radarRangeMetres: Int = 0,
    val arrowGain: Float = 0f,
    val stravaWebhookUrl: String = "",
    val treeCanopyMetres: String = "",
) {
    companion object {
        /**
         * These are the codes stored in speedUnits; SPEED_UNITS_LABELS gives display text at the
         * same index, so "ms" at index 2 shows as m/s.
         */
        val SPEED_UNITS = listOf("kph", "mph", "ms", "knots", "bft")
        val SPEED_UNITS_LABELS = listOf("km/h", "mph", "m/s", "Knots", "Beaufort")

        /**
         * These are the codes stored in tempUnits, paired by index with the degree labels below.
         */
        val TEMP_UNITS = listOf("C", "F")
        val TEMP_UNITS_LABELS = listOf("°C", "°F")

        /**
         * The ids are not in order, so a source's label is found by its position in this list, not
         * by its id: id 5 sits at index 3, which gives WeatherBit.
         */
        val WEATHER_SOURCES = listOf(0, 1, 2, 5, 6, 4)
        val WEATHER_SOURCE_LABELS = listOf("World Weather", "Apple", "AccuWeather", "WeatherBit", "Recommended", "Average")

        /**
         * Maps a side field name, as stored in sideField1 to sideField5, to a numeric id; the ids
         * are sparse, so they cannot index the lists below.
         */
        val SIDE_FIELD_IDS = mapOf(
            "none" to 0, "temperature" to 2, "humidity" to 3, "uvIndex" to 4,
            "ozone" to 5, "feelsLike" to 6, "windGusts" to 7, "visibility" to 8,
            "rainChance" to 9, "lastUpdate" to 10, "karooBattery" to 11,
            "karooTemp" to 12, "heading" to 13, "headingDegrees" to 14,
            "currentTime" to 16, "bikeSpeed" to 17, "heartRate" to 18,
            "power" to 19, "nextUpdate" to 20, "calories" to 21,
            "dewPoint" to 30, "elevation" to 34, "ascent" to 35,
            "grade" to 36, "cadence" to 38, "pm25" to 51,
            "aqi" to 52, "distanceToStart" to 55, "timeFromStart" to 56,
            "windSpeed" to 57, "avgBikeSpeed" to 59, "elapsedTime" to 60,
            "elapsedDistance" to 61, "windChill" to 62, "activityTime" to 63,
            "effWind" to 64, "effSpeed" to 65, "heartRateZone" to 66,
            "power3s" to 68, "power10s" to 69, "distanceToFinish" to 70,
            "vam1min" to 71, "vam5min" to 72, "wkg" to 73,
            "timeToFinish" to 74, "lightningDistance" to 80
        )

        /**
         * These are the names offered for side fields, with none first and the rest ordered by
         * name. SIDE_FIELD_LABELS has 45 entries too, holding the display text for each name at
         * the same index.
         */
        val SIDE_FIELDS = listOf(
            "none", "activityTime", "aqi", "ascent", "avgBikeSpeed", "bikeSpeed",
            "cadence", "calories", "currentTime", "dewPoint", "distanceToFinish",
            "distanceToStart", "effWind", "elapsedDistance", "elapsedTime",
            "elevation", "feelsLike", "grade", "heading", "headingDegrees",
            "heartRate", "heartRateZone", "humidity", "karooBattery", "karooTemp",
            "lastUpdate", "lightningDistance", "nextUpdate", "ozone", "pm25",
            "power", "power3s", "power10s", "rainChance", "temperature",
            "timeFromStart", "timeToFinish", "uvIndex", "vam1min", "vam5min",
            "visibility", "windChill", "windGusts", "windSpeed", "wkg"
        )
        val SIDE_FIELD_LABELS = listOf(
            "None", "Activity Time", "AQI", "Ascent", "Avg Speed", "Bike Speed",
            "Cadence", "Calories", "Current Time", "Dew Point", "Dist to Finish",
            "Dist to Start", "Eff. Wind", "Elapsed Distance", "Elapsed Time",
            "Elevation", "Feels Like", "Grade", "Heading", "Heading (°)",
            "Heart Rate", "HR Zone", "Humidity", "Device Battery", "Device Temp",
            "Last Update", "Lightning Dist.", "Next Update", "Ozone", "PM2.5",
            "Power", "Power 3s", "Power 10s", "Rain Chance", "Temperature",
            "Time from Start", "Time to Finish", "UV Index", "VAM 1min", "VAM 5min",
            "Visibility", "Wind Chill", "Wind Gusts", "Wind Speed", "W/kg"
        )

        /**
         * The scales are kept as strings, so a choice must be parsed to compare with the Float
         * sideFieldFontScale; its default 1f matches "1.0" at index 1.
         */
        val SIDE_FIELD_FONT_SCALES = listOf("0.75", "1.0", "1.25", "1.5")
        val SIDE_FIELD_FONT_SCALE_LABELS = listOf("Small", "Normal", "Large", "X-Large")

        val UPDATE_INTERVALS = listOf(5, 10, 15, 60)
        val UPDATE_INTERVAL_LABELS = listOf("5 minutes", "10 minutes", "15 minutes", "60 minutes")

        /**
         * Gives eight levels, from -4 to 3 inclusive. Each label is the number as text, except 0,
         * which shows as "0 (default)".
         */
        val RADAR_ZOOM_VALUES = (-4..3).toList()
        val RADAR_ZOOM_LABELS = RADAR_ZOOM_VALUES.map { if (it == 0) "0 (default)" else "$it" }

        val RADAR_STYLES = listOf(1, 2)
        val RADAR_STYLE_LABELS = listOf("Street", "Satellite")

        /**
         * Colour ids are not contiguous, so the label comes from position: radarColor's default 7
         * is at index 3, labelled Rainbow.
         */
        val RADAR_COLORS = listOf(1, 2, 4, 7, 8)
        val RADAR_COLOR_LABELS = listOf("MapBox", "Blue", "WeatherChannel", "Rainbow", "DarkSky")
    }
}
