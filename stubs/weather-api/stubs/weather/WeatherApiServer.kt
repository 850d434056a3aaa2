// Replacement for the weather API and its radar image bucket: a small working server on 127.0.0.1 (JDK
// com.sun.net.httpserver) that answers the requests ValdeRioClient builds with values computed from each
// request. Its billing side is a stand-in: every device is unpaid (payment type 0, no trial, no
// subscription) unless a test's own call to setAccount says otherwise.
package stubs.weather

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Listens on loopback at port 0, so the system picks the port and baseUrl and relayHosts are known
 * only once the server has started. handle records each request's URI, then routes by path prefix:
 * /14/ gets JSON whose weather values are fixed functions of lat and lon, converted to the units
 * asked for, and whose billing fields come from the account stored under the first six characters
 * of appId, uppercased; /radar/ gets a PNG. An IllegalArgumentException from require or number
 * parsing (NumberFormatException is one) becomes a 400 with its message, and any other path gets a
 * 404.
 */
class WeatherApiServer : AutoCloseable {
    data class Account(
        val paymentType: Int = 0,
        val status: String = "Free",
        val subscriptionActive: Boolean = false,
        val freeMode: Boolean = false,
        val updateInterval: Int? = null,
        val forcedAlert: String? = null,
    )

    private val accounts = ConcurrentHashMap<String, Account>()

    /** Every request's path and query, in order. */
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    /** The karoo.relay.hosts value that points both hosts the app names at this server. */
    val relayHosts get() = "weather-service.example=$baseUrl,bucket.example=$baseUrl"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    /** The device code the server gives the device that asks with [appId]; a code gives itself. */
    fun deviceCode(appId: String) = appId.take(6).uppercase()

    fun setAccount(appId: String, account: Account) {
        accounts[deviceCode(appId)] = account
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        requests += uri.toString()
        val (status, body) = try {
            when {
                uri.path.startsWith("/14/") -> 200 to weather(uri).toByteArray()
                uri.path.startsWith("/radar/") -> 200 to radar(uri.path)
                else -> 404 to "not found".toByteArray()
            }
        } catch (e: IllegalArgumentException) {
            400 to (e.message ?: "bad request").toByteArray()
        }
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    // /14/{appId}/{version}/{deviceId}/{lat}/{lon}/{source}?lang&su&tu[&sr&rs&rc&rz&w&h][&opt][&b][&trk]
    private fun weather(uri: URI): String {
        val parts = uri.path.split('/')
        require(parts.size == 8) { "expected /14/appId/version/deviceId/lat/lon/source" }
        val lat = parts[5].toDouble().also { require(it in -90.0..90.0) { "lat out of range" } }
        val lon = parts[6].toDouble().also { require(it in -180.0..180.0) { "lon out of range" } }
        parts[7].toInt()
        val query = uri.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val speed = speedConverter(query["su"])
        val temp = tempConverter(query["tu"])

        val windMs = 1.0 + abs(lat * 3.7 + lon * 1.3) % 12.0
        val windDeg = ((lat + 90) * 7 + (lon + 180) * 3) % 360
        val tempC = 28 - abs(lat) * 0.4
        val humidity = 40 + abs(lon) % 50
        val rain = abs(lat * lon) % 100
        val account = accounts[deviceCode(parts[2])] ?: Account()
        return buildJsonObject {
            put("s", speed(windMs))
            put("g", windDeg)
            put("d", listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")[((windDeg + 22.5) / 45).toInt() % 8])
            val ids = query["opt"].orEmpty().split('-')
            for (id in ids) sideField(id, windMs, tempC, humidity, rain, lat, lon, speed, temp)
            if ("z" in ids) {
                put("fcicon", if (rain > 60) (if (tempC < 0) "snow" else "rain") else if (humidity > 70) "cloudy" else "clear-day")
                put("fctext", "${temp(tempC + 3).roundToInt()}°")
            }
            if (query["sr"] == "true") {
                val size = listOf("rs", "rc", "rz", "w", "h").map { query[it]?.toInt() ?: throw IllegalArgumentException("sr needs $it") }
                put("rdr", "radar/${size[0]}/${size[1]}/${size[2]}/${size[3]}x${size[4]}.png")
            }
            put("q", deviceCode(parts[2]))
            put("pt", account.paymentType)
            put("p", account.status)
            put("z", account.subscriptionActive)
            put("y", account.freeMode)
            account.updateInterval?.let { put("ui", it) }
            account.forcedAlert?.let { put("fa", it) }
        }.toString()
    }

    private fun JsonObjectBuilder.sideField(
        id: String, windMs: Double, tempC: Double, humidity: Double, rain: Double, lat: Double, lon: Double,
        speed: (Double) -> Double, temp: (Double) -> Double,
    ) {
        when (id) {
            "2" -> put("t", temp(tempC))
            "3" -> put("h", humidity)
            "4" -> put("u", (10 - abs(lat) / 9).coerceAtLeast(0.0))
            "5" -> put("oz", 250 + abs(lat))
            "6" -> put("f", temp(tempC - windMs * 0.7))
            "7" -> put("gs", speed(windMs * 1.5))
            "8" -> put("v", 10 - abs(lat) % 5)
            "9" -> put("r", rain)
            "30" -> put("i", temp(tempC - (100 - humidity) / 5))
            "51" -> put("pm", abs(lon) % 35)
            "52" -> (abs(lat + lon) % 150).let { aqi ->
                put("pa", aqi)
                put("cc", if (aqi < 50) 0x00E400 else if (aqi < 100) 0xFFFF00 else 0xFF7E00)
            }
            "62" -> put("wc", temp(13.12 + 0.6215 * tempC - 11.37 * Math.pow(windMs * 3.6, 0.16) + 0.3965 * tempC * Math.pow(windMs * 3.6, 0.16)))
            "80" -> put("ld", abs(lat - lon) % 40)
        }
    }

    private fun speedConverter(units: String?): (Double) -> Double = when (units) {
        "kph" -> { ms -> ms * 3.6 }
        "mph" -> { ms -> ms * 2.23694 }
        "ms" -> { ms -> ms }
        "knots" -> { ms -> ms * 1.94384 }
        "bft" -> { ms -> listOf(0.5, 1.6, 3.4, 5.5, 8.0, 10.8, 13.9, 17.2, 20.8, 24.5, 28.5, 32.7).count { ms >= it }.toDouble() }
        else -> throw IllegalArgumentException("unknown speed units $units")
    }

    private fun tempConverter(units: String?): (Double) -> Double = when (units) {
        "C" -> { c -> c }
        "F" -> { c -> c * 9 / 5 + 32 }
        else -> throw IllegalArgumentException("unknown temperature units $units")
    }

    // /radar/{style}/{color}/{zoom}/{w}x{h}.png: a PNG of that size, shaded by the colour scheme and zoom
    private fun radar(path: String): ByteArray {
        val parts = path.removeSuffix(".png").split('/')
        require(parts.size == 6) { "expected /radar/style/color/zoom/WxH.png" }
        val (w, h) = parts[5].split('x').map { it.toInt().also { v -> require(v in 1..2000) { "bad size" } } }
        val (style, color, zoom) = parts.subList(2, 5).map { it.toInt() }
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until w) for (y in 0 until h) {
            val rain = ((cos((x - w / 2.0) * (zoom + 5) / w * 6) + cos((y - h / 2.0) / h * 6)) * 60).toInt().coerceIn(0, 120)
            image.setRGB(x, y, if (style == 2) 0x304030 + rain * color else 0xD0D0C8 - rain * color)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}
