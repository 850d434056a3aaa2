package app.valderio.karoo.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Short field names per the API.  Nullable fields gracefully skip missing keys.
 */
@Serializable
data class WeatherResponse(
    @SerialName("s")    val windSpeed: Double? = null,
    @SerialName("d")    val windDirectionText: String? = null,
    @SerialName("g")    val windDirectionDeg: Double? = null,
    @SerialName("gs")   val windGusts: Double? = null,
    @SerialName("h")    val humidity: Double? = null,
    @SerialName("t")    val temperature: Double? = null,
    @SerialName("f")    val feelsLike: Double? = null,
    @SerialName("r")    val rainChance: Double? = null,
    @SerialName("pa")   val aqi: Double? = null,
    @SerialName("cc")   val aqiColor: Int? = null,
    @SerialName("pm")   val pm25: Double? = null,
    @SerialName("u")    val uvIndex: Double? = null,
    @SerialName("v")    val visibility: Double? = null,
    @SerialName("i")    val dewPoint: Double? = null,
    @SerialName("ld")   val lightningDistance: Double? = null,
    @SerialName("oz")   val ozone: Double? = null,
    @SerialName("wc")   val windChill: Double? = null,
    @SerialName("fcicon") val forecastIcon: String? = null,
    @SerialName("fctext") val forecastText: String? = null,
    @SerialName("a")    val weatherAlert: String? = null,
    @SerialName("q")    val serverQuint: String? = null,
    @SerialName("pt")   val paymentType: Int? = null,
    @SerialName("p")    val paymentStatus: String? = null,
    @SerialName("ui")   val updateInterval: Int? = null,
    @SerialName("rdr")  val radarPath: String? = null,
    @SerialName("y")    val freeMode: Boolean? = null,
    @SerialName("z")    val subscriptionActive: Boolean? = null,
    @SerialName("fa")   val forcedAlert: String? = null,
)
