/*
 * Builds a weather-service request URL from position, settings and optional radar, bearing and
 * track values, then runs GET requests through the Karoo system service's HTTP relay. fetch builds
 * the URL, awaits makeRequest under a timeout, and maps timeout, relay error and JSON decode
 * failure to FetchResult values. makeRequest and fetchBytes each turn the callback-based consumer
 * API into a suspending call: they register a consumer, resume on the Complete state, and remove
 * the consumer when it completes or the coroutine is cancelled. fetchBytes has a longer timeout
 * and returns null instead of a status.
 */
package app.valderio.karoo.api

import android.util.Log
import app.valderio.karoo.ValdeRioSettings
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.models.HttpResponseState
import io.hammerhead.karooext.models.OnHttpResponse
import java.util.Locale
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

/**
 * Builds the weather API URL and fetches data via Karoo's HTTP relay.
 *
 * Endpoint format:
 *   {host}/{appId}/{version}/{deviceId}/{lat}/{lon}/{weatherSource}?lang={lang}&su={speedUnits}&tu={tempUnits}
 */
class ValdeRioClient {

    companion object {
        private const val TAG = "ValdeRio"
        const val VERSION = "K:1.0.1"
        /**
         * Bounds the JSON request in fetch; when it expires, fetch reports NO_PHONE.
         */
        private const val FETCH_TIMEOUT_MS = 30_000L
        /**
         * Bounds the whole binary download in fetchBytes, including the wait for a connection.
         */
        private const val IMAGE_FETCH_TIMEOUT_MS = 90_000L
        /**
         * Largest width or height, in pixels, sent in the radar w/h parameters.
         */
        private const val MAX_RADAR_DIM = 560
        private const val HOST = "https://weather-service.example/14/"
    }

    /**
     * Fields in the response that WeatherResponse does not declare are ignored instead of failing
     * the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun buildUrl(
        lat: Double,
        lon: Double,
        appId: String,
        deviceId: String,
        settings: ValdeRioSettings,
        radarSize: Pair<Int, Int>?,  // null = skip radar param
        bearing: Int? = null,
        track: String? = null,
        tempUnits: String = "C",
        radarFeatureLevel: Int? = null
    ): String {
        // Read on each call, so a change of device locale applies to the next request, e.g. "en"
        // or "de".
        val lang = Locale.getDefault().language
        val speedUnits = settings.speedUnits
        // lat/lon formatted to 6 decimal places with Locale.US, which
        // eliminates locale-dependent decimal separators (e.g. comma in some locales)
        val latStr = String.format(Locale.US, "%.6f", lat)
        val lonStr = String.format(Locale.US, "%.6f", lon)
        // The radar parameters are added only when radar is enabled in settings and the caller
        // passed a size; otherwise radarParam is empty.
        val radarParam = if (settings.showRadar && radarSize != null) {
            // Scale the requested image down so that neither side exceeds MAX_RADAR_DIM
            val scale = minOf(
                MAX_RADAR_DIM / radarSize.first.toFloat(),
                minOf(MAX_RADAR_DIM / radarSize.second.toFloat(), 1f)
            )
            // Worked example: 800x400 gives scale = min(560/800 = 0.7, min(1.4, 1)) = 0.7, so
            // 560x280; 300x200 gives scale 1 and stays unchanged, because the inner min with 1
            // prevents upscaling. Truncation toward zero can give 0, so each side is raised to at
            // least 1.
            val width = (radarSize.first * scale).toInt().coerceAtLeast(1)
            val height = (radarSize.second * scale).toInt().coerceAtLeast(1)
            // Below feature level 4 the default style, color and zoom are sent
            val customRadar = radarFeatureLevel != null && radarFeatureLevel >= 4
            // sr  = enabled
            // rs  = radarStyle
            // rc  = radarColor
            // rz  = radarZoom
            "&sr=true&rs=${if (customRadar) settings.radarStyle else 1}" +
                "&rc=${if (customRadar) settings.radarColor else 7}" +
                "&rz=${if (customRadar) settings.radarZoom else 0}&w=$width&h=$height"
        } else ""

        // Convert side field preferences to opt parameter (skip disabled fields)
        val sideFields = listOf(
            settings.sideField1,
            settings.sideField2,
            settings.sideField3,
            settings.sideField4,
            settings.sideField5
        )
        
        // Side-field preferences with no entry in SIDE_FIELD_IDS are dropped, as are ids of zero
        // or less, and duplicates keep only their first position. Example: ids 3, 0, 3, 5 give
        // "3", "5"; with forecast on, "z" is added, giving "&opt=3-5-z".
        val optList = sideFields
            .mapNotNull { prefValue -> ValdeRioSettings.SIDE_FIELD_IDS[prefValue] }
            .filter { it > 0 } // Skip ids that are not positive
            .distinct()
            .map { it.toString() }
            .toMutableList()
        
        // Add forecast if enabled
        if (settings.showForecast) {
            optList.add("z")
        }
        
        // When no fields survive and the forecast is off, the opt parameter is omitted entirely.
        val optParam = if (optList.isNotEmpty()) "&opt=${optList.joinToString("-")}" else ""
        val bearingParam = if (bearing != null) "&b=$bearing" else ""
        // Both a null and an empty track omit the trk parameter.
        val trackParam = if (!track.isNullOrEmpty()) "&trk=$track" else ""

        // HOST already ends with a slash, so appId follows it directly; the optional parameters
        // are appended in a fixed order after the required query ones.
        return "$HOST$appId/$VERSION/$deviceId/$latStr/$lonStr/${settings.weatherSource}" +
               "?lang=$lang&su=$speedUnits&tu=$tempUnits$radarParam$optParam$bearingParam$trackParam"
    }

    /**
     * Fetches weather data via the Karoo SDK's HTTP relay.
     * Returns the parsed response (null on failure) together with the fetch status.
     */
    suspend fun fetch(
        service: KarooSystemService,
        lat: Double,
        lon: Double,
        appId: String,
        deviceId: String,
        settings: ValdeRioSettings,
        radarSize: Pair<Int, Int>? = null,
        bearing: Int? = null,
        track: String? = null,
        tempUnits: String = "C",
        radarFeatureLevel: Int? = null
    ): Pair<WeatherResponse?, FetchResult> {
        val url = buildUrl(lat, lon, appId, deviceId, settings, radarSize, bearing, track, tempUnits, radarFeatureLevel)
        Log.i(TAG, "API request: $url")

        // On timeout, withTimeoutOrNull cancels makeRequest, which runs its invokeOnCancellation
        // handler and removes the consumer, then yields null here.
        val responseText = withTimeoutOrNull(FETCH_TIMEOUT_MS) {
            makeRequest(service, url)
        }
        // A timeout is reported as NO_PHONE, separate from a relay error.
        if (responseText == null) {
            Log.w(TAG, "fetchWeather: timeout — phone likely not connected")
            return Pair(null, FetchResult.NO_PHONE)
        }
        // getOrElse is inline, so this return exits fetch itself with NO_INTERNET.
        val body = responseText.getOrElse { e ->
            Log.e(TAG, "fetchWeather: HTTP error — ${e.message}")
            return Pair(null, FetchResult.NO_INTERNET)
        }
        // A decode failure is also reported as NO_INTERNET; an empty body ends up here as well.
        return try {
            val decoded = json.decodeFromString(WeatherResponse.serializer(), body)
            Pair(decoded, FetchResult.SUCCESS)
        } catch (e: Exception) {
            Log.e(TAG, "JSON parse error: ${e.message}")
            Pair(null, FetchResult.NO_INTERNET)
        }
    }

    /** Generic HTTP GET that decodes to a body string (used for JSON responses). */
    private suspend fun makeRequest(service: KarooSystemService, url: String): Result<String> {
        // This has no timeout of its own; fetch supplies it.
        return suspendCancellableCoroutine<Result<String>> { continuation ->
            val consumerId = AtomicReference<String>()

            // With waitForConnection set, the relay may hold the request until a connection
            // exists; the caller's timeout bounds that wait.
            val onHttpResponse = OnHttpResponse.MakeHttpRequest(
                "GET",
                url,
                emptyMap(),
                ByteArray(0),
                waitForConnection = true
            )

            // The id is kept in an AtomicReference so the event callback and the cancellation
            // handler can both read it to unregister.
            consumerId.set(
                service.addConsumer<OnHttpResponse>(
                    onHttpResponse,
                    onError = { message -> continuation.resume(Result.failure(Exception(message))) },
                    onComplete = { }
                ) { event ->
                    when (val state = event.state) {
                        is HttpResponseState.Complete -> {
                            // The consumer is removed before resuming, so it gets no further
                            // events for this request.
                            consumerId.get()?.let { service.removeConsumer(it) }
                            if (state.error != null) {
                                Log.e(TAG, "API error: ${state.error}")
                                continuation.resume(Result.failure(Exception(state.error)))
                            } else {
                                Log.i(TAG, "API response: ${state.statusCode}")
                                // A missing body becomes an empty string, decoded as UTF-8.
                                continuation.resume(Result.success(state.body?.toString(Charsets.UTF_8) ?: ""))
                            }
                        }
                        else -> Unit
                    }
                }
            )
            // Runs on cancellation, e.g. the timeout in fetch, so an abandoned request does not
            // leave its consumer registered.
            continuation.invokeOnCancellation {
                consumerId.get()?.let { service.removeConsumer(it) }
            }
        }
    }

    /** HTTP GET returning raw bytes — used for radar map images and other binary assets. */
    suspend fun fetchBytes(service: KarooSystemService, url: String): ByteArray? {
        // Same consumer pattern as makeRequest, but the body stays as raw bytes and the timeout is
        // applied here.
        val result = withTimeoutOrNull(IMAGE_FETCH_TIMEOUT_MS) {
            suspendCancellableCoroutine<Result<ByteArray>> { continuation ->
                val consumerId = AtomicReference<String>()

                val onHttpResponse = OnHttpResponse.MakeHttpRequest(
                    "GET",
                    url,
                    emptyMap(),
                    ByteArray(0),
                    waitForConnection = true
                )

                consumerId.set(
                    service.addConsumer<OnHttpResponse>(
                        onHttpResponse,
                        onError = { message ->
                            Log.w(TAG, "fetchBytes consumer error: $message")
                            continuation.resume(Result.failure(Exception(message)))
                        },
                        onComplete = { }
                    ) { event ->
                        when (val state = event.state) {
                            is HttpResponseState.Complete -> {
                                consumerId.get()?.let { service.removeConsumer(it) }
                                if (state.error != null) {
                                    Log.w(TAG, "fetchBytes HTTP error: ${state.error}")
                                    continuation.resume(Result.failure(Exception(state.error)))
                                } else {
                                    // A missing body yields an empty array, so a success can carry
                                    // zero bytes.
                                    continuation.resume(Result.success(state.body ?: ByteArray(0)))
                                }
                            }
                            else -> Unit
                        }
                    }
                )
                continuation.invokeOnCancellation {
                    Log.w(TAG, "fetchBytes cancelled")
                    consumerId.get()?.let { service.removeConsumer(it) }
                }
            }
        }
        if (result == null) Log.w(TAG, "fetchBytes timed out after ${IMAGE_FETCH_TIMEOUT_MS}ms")
        // Null means a timeout or a failed request; callers cannot tell which apart from the log.
        return result?.getOrNull()
    }
}
