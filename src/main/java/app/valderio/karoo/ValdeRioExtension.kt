/*
 * Runs as a Karoo extension service that collects location, heading, ride state and device sensor
 * streams, fetches weather at a rate-limited interval, and publishes everything through StateFlows
 * that the data type reads. In this file, location events drive fetching: each event updates the
 * heading, and when shouldFetch allows it, the event launches fetchWeather on serviceScope.
 * fetchWeather stamps lastFetchTimeMs before the network call, maps the FetchResult to a
 * connection state, then stores the weather, payment tier, server rate limit and alerts. Separate
 * coroutines mirror settings and payment type, sample the relative wind every 30 s, and hand each
 * new weather value to radar handling. effectiveIntervalMs, shouldFetch and the countdown helpers
 * all depend on lastFetchTimeMs, lastFetchFailed and apiUpdateIntervalSecs.
 */
package app.valderio.karoo

import android.os.Build
import android.util.Log
import app.valderio.karoo.api.FetchResult
import app.valderio.karoo.api.WeatherResponse
import app.valderio.karoo.api.ValdeRioClient
import app.valderio.karoo.datatypes.ValdeRioDataType
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.extension.KarooExtension
import io.hammerhead.karooext.models.OnLocationChanged
import io.hammerhead.karooext.models.OnStreamState
import io.hammerhead.karooext.models.RideState
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ValdeRioExtension : KarooExtension(EXTENSION_ID, ValdeRioClient.VERSION) {

    companion object {
        const val EXTENSION_ID = "karoo-valderio"
        const val TAG          = "ValdeRio"

        /**
         * onCreate registers one StartStreaming consumer per id and keeps its consumer id so
         * onDestroy can remove it; fetchWeather reads the battery entry back from _deviceDataFlow
         * under the same key string.
         */
        val DEVICE_TYPE_IDS = listOf(
            "TYPE_SPEED_ID",
            "TYPE_AVERAGE_SPEED_ID",
            "TYPE_HEART_RATE_ID",
            "TYPE_POWER_ID",
            "TYPE_3S_AVERAGE_POWER_ID",
            "TYPE_10S_AVERAGE_POWER_ID",
            "TYPE_POWER_TO_WEIGHT",
            "TYPE_CADENCE_ID",
            "TYPE_CALORIES_ID",
            "TYPE_ELEVATION_GRADE_ID",
            "TYPE_PRESSURE_ELEVATION_CORRECTION_ID",
            "TYPE_ELEVATION_GAIN_ID",
            "TYPE_ELAPSED_TIME_ID",
            "TYPE_DISTANCE_ID",
            "TYPE_RIDE_TIME_ID",
            "TYPE_HR_ZONE_ID",
            "TYPE_VERTICAL_SPEED_ID",
            "TYPE_AVERAGE_VERTICAL_SPEED_ID",
            "TYPE_DISTANCE_TO_DESTINATION_ID",
            "TYPE_TIME_TO_DESTINATION_ID",
            "TYPE_BATTERY_PERCENT_ID",
            "TYPE_TEMPERATURE_ID",
        )
    }

    /**
     * Assigned in onCreate, so any access before onCreate throws.
     */
    internal lateinit var karooSystem: KarooSystemService
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others; onDestroy
     * cancels the whole scope.
     */
    internal val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    internal val client = ValdeRioClient()

    /**
     * Stays "karoo" until the system service connects, then becomes "<hardware
     * type>-<Build.MODEL>".
     */
    internal var deviceModel = "karoo"
    /**
     * Set from the location event that triggers a fetch, just before the fetch is launched.
     */
    internal var lastFetchLat  = 0.0
    internal var lastFetchLon  = 0.0
    @Volatile internal var lastRadarPath: String? = null

    private val _weatherFlow    = MutableStateFlow<WeatherResponse?>(null)
    val weatherFlow:            StateFlow<WeatherResponse?> = _weatherFlow.asStateFlow()

    internal val _headingFlow    = MutableStateFlow(0f)
    val headingFlow:            StateFlow<Float>       = _headingFlow.asStateFlow()

    /**
     * Starts as CONNECTED, and only fetchWeather changes it afterwards.
     */
    private val _connectionStateFlow = MutableStateFlow(ConnectionState.CONNECTED)
    val connectionStateFlow:    StateFlow<ConnectionState> = _connectionStateFlow.asStateFlow()

    internal val _pausedFlow     = MutableStateFlow(false)
    val pausedFlow:             StateFlow<Boolean>     = _pausedFlow.asStateFlow()

    /**
     * Set after a NO_PHONE or NO_INTERNET result, and it forces a fixed 5-minute retry interval
     * until a SUCCESS clears it.
     */
    @Volatile private var lastFetchFailed = false
    // Rate limit reported by the API; null falls back to the local table.
    @Volatile var apiUpdateIntervalSecs: Int? = null
        private set

    internal val _hasLocationFlow  = MutableStateFlow(false)
    val hasLocationFlow:          StateFlow<Boolean>     = _hasLocationFlow.asStateFlow()

    internal val _radarBitmapFlow  = MutableStateFlow<android.graphics.Bitmap?>(null)
    val radarBitmapFlow:          StateFlow<android.graphics.Bitmap?> = _radarBitmapFlow.asStateFlow()

    internal val _deviceDataFlow   = MutableStateFlow<Map<String, Double?>>(emptyMap())
    val deviceDataFlow:           StateFlow<Map<String, Double?>> = _deviceDataFlow.asStateFlow()

    private val _fetchingFlow     = MutableStateFlow(false)
    val fetchingFlow:             StateFlow<Boolean>     = _fetchingFlow.asStateFlow()

    internal val _tempUnitsFlow    = MutableStateFlow("C")
    val tempUnitsFlow:            StateFlow<String>      = _tempUnitsFlow.asStateFlow()

    internal val _paymentTypeFlow   = MutableStateFlow<Int?>(null)
    val paymentTypeFlow:           StateFlow<Int?>        = _paymentTypeFlow.asStateFlow()

    // Tracks the last forcedAlert we handled.
    @Volatile private var lastSeenForcedAlert: String? = null

    internal val _forcedAlertFlow  = MutableStateFlow<String?>(null)
    val forcedAlertFlow:          StateFlow<String?>     = _forcedAlertFlow.asStateFlow()

    private val activeViewSizes = ConcurrentHashMap<String, Pair<Int, Int>>()

    /**
     * Only the first registration, when the map was empty, can reset lastFetchTimeMs to 0;
     * shouldFetch then passes on the next location event unless a fetch is already running.
     */
    fun registerViewSize(id: String, size: Pair<Int, Int>) {
        val wasEmpty = activeViewSizes.isEmpty()
        activeViewSizes[id] = size
        // Widget is being placed on screen — fetch immediately if no radar exists yet,
        // regardless of how long ago the last fetch was.
        if (wasEmpty) {
            val radarEnabled = currentSettings?.showRadar == true
            if (radarEnabled && _weatherFlow.value != null && _weatherFlow.value?.radarPath == null) {
                lastFetchTimeMs = 0L
            }
        }
    }
    fun unregisterViewSize(id: String) { activeViewSizes.remove(id) }

    // Largest active widget size.
    val currentViewSize: Pair<Int, Int>?
        get() = activeViewSizes.values.maxByOrNull { it.first * it.second }

    /**
     * Null until the settings flow first emits; until then fetchWeather waits for the first stored
     * value.
     */
    @Volatile var currentSettings: ValdeRioSettings? = null
        internal set
    /**
     * 0 means no fetch has happened since the service started, which makes shouldFetch pass at
     * once and secondsSinceLastFetch return 0.
     */
    @Volatile var lastFetchTimeMs = 0L
        private set
    private var locationConsumerId: String? = null
    private val deviceConsumerIds = mutableListOf<String>()

    // Last 20 relative-wind samples as compass segments.
    // h=headwind, t=tailwind, l=crosswind-left, r=crosswind-right
    @Volatile internal var windHistory: String = ""

    override val types: List<DataTypeImpl> by lazy { listOf(ValdeRioDataType(this)) }

    /**
     * Takes the larger of the user interval and the rate limit, so a 5-minute user setting (300 s)
     * against an API limit of 600 s gives 600000 ms; a failed last fetch overrides both with
     * 300000 ms.
     */
    private fun effectiveIntervalMs(): Long {
        if (lastFetchFailed) return 5 * 60_000L
        // User's configured interval converted to seconds for comparison.
        val userMinSecs = (currentSettings?.updateIntervalMin ?: 5) * 60
        // Prefer API-provided rate limit; fall back to local DataStore table.
        val rateLimitSecs = apiUpdateIntervalSecs
            ?: minIntervalMinForPt(_weatherFlow.value?.paymentType) * 60
        return maxOf(userMinSecs, rateLimitSecs) * 1000L
    }

    override fun onCreate() {
        super.onCreate()
        karooSystem = KarooSystemService(applicationContext)

        // Consumers are registered only when the callback reports connected as true.
        karooSystem.connect { connected ->
            Log.i(TAG, "KarooSystemService connected=$connected")
            if (connected) {
                deviceModel = "${karooSystem.hardwareType?.name?.lowercase() ?: "karoo"}-${Build.MODEL}"
                Log.i(TAG, "Device model: $deviceModel")
                locationConsumerId = karooSystem.addConsumer { event: OnLocationChanged ->
                    _hasLocationFlow.value = true
                    event.orientation?.let { _headingFlow.value = it.toFloat() }
                    // The coordinates are recorded before launching, and fetchWeather stamps
                    // lastFetchTimeMs early, so later events do not start duplicate fetches.
                    if (shouldFetch()) {
                        lastFetchLat = event.lat
                        lastFetchLon = event.lng
                        serviceScope.launch { fetchWeather(event.lat, event.lng) }
                    }
                }
                // paused is true only for RideState.Paused; every other ride state reports false.
                karooSystem.addConsumer { state: RideState ->
                    _pausedFlow.value = state is RideState.Paused
                }
                for (typeId in DEVICE_TYPE_IDS) {
                    val consumerId = karooSystem.addConsumer(OnStreamState.StartStreaming(typeId), onEvent = StreamStateHandler(this@ValdeRioExtension, typeId))
                    deviceConsumerIds.add(consumerId)
                }
                karooSystem.addConsumer(onEvent = UserProfileHandler(this@ValdeRioExtension))
            }
        }

        // Watch settings changes
        serviceScope.launch {
            streamSettings(this@ValdeRioExtension).collect { settings ->
                currentSettings = settings
                // Turning radar off drops the current bitmap and path at once, without waiting for
                // a new fetch.
                if (!settings.showRadar) {
                    _radarBitmapFlow.value = null
                    lastRadarPath = null
                }
            }
        }

        // Mirror the stored payment type.
        serviceScope.launch {
            streamPaymentType(this@ValdeRioExtension).collect { pt ->
                _paymentTypeFlow.value = pt
            }
        }

        // Record the wind direction relative to the heading as a compass segment every 30s.
        serviceScope.launch {
            // Loops until serviceScope is cancelled, and skips a sample when there is no weather
            // or no wind direction.
            while (true) {
                delay(30_000L)
                val weather     = _weatherFlow.value ?: continue
                val windDeg     = weather.windDirectionDeg ?: continue
                val bearing     = _headingFlow.value.toDouble()
                // Adding 360 keeps the value non-negative: wind 30° with heading 350° gives
                // (30-350+360)%360 = 40, so 'h'; wind 200° with heading 20° gives 180, so 't'.
                val relativeDeg = ((windDeg - bearing) + 360.0) % 360.0
                val seg = when {
                    relativeDeg < 45.0  || relativeDeg >= 315.0 -> 'h'  // headwind
                    relativeDeg < 135.0                         -> 'r'  // right crosswind
                    relativeDeg < 225.0                         -> 't'  // tailwind
                    else                                        -> 'l'  // left crosswind
                }
                // Keeps only the newest 20 segments and drops the oldest character first.
                windHistory = (windHistory + seg).takeLast(20)
            }
        }

        // Watch weather updates
        serviceScope.launch {
            // A StateFlow emits only changed values, so the radar step runs once per distinct
            // weather value, including null.
            weatherFlow.collect { weather ->
                val radarPath = weather?.radarPath
                if (radarPath == null) {
                    _radarBitmapFlow.value = null
                    lastRadarPath = null
                }
                // Fetches, stamps and publishes the radar image of a new path.
                RadarImageCollector(this@ValdeRioExtension).emit(weather)
            }
        }
    }

    /**
     * Consumers are removed before disconnecting, and the scope is cancelled last, which also
     * stops the wind-sampling loop and the settings collectors.
     */
    override fun onDestroy() {
        locationConsumerId?.let { karooSystem.removeConsumer(it) }
        deviceConsumerIds.forEach { karooSystem.removeConsumer(it) }
        karooSystem.disconnect()
        serviceScope.cancel()
        super.onDestroy()
    }

    // ── Weather fetching ───────────────────────────────────────────────────────

    internal suspend fun fetchWeather(lat: Double, lon: Double) {
        _fetchingFlow.value = true
        try {
            // Falls back to waiting for the first stored settings when no value has been collected
            // yet.
            val settings = currentSettings ?: streamSettings(this).first()

            // First fetch after a restart uses the saved quint; later fetches use the active one.
            val quint = if (_weatherFlow.value == null) {
                loadQuint(this@ValdeRioExtension)
            } else {
                getActiveQuint(this@ValdeRioExtension)
            }

            Log.i(TAG, "fetchWeather: lat=$lat, lon=$lon, quint=$quint, source=${settings.weatherSource}")

            // Null when the battery stream has not delivered a value yet.
            val battery = _deviceDataFlow.value["TYPE_BATTERY_PERCENT_ID"]?.toInt()
            lastFetchTimeMs = System.currentTimeMillis()  // set before await so shouldFetch() can't re-trigger

            // The block returns a pair of the weather, which may be null, and a FetchResult that
            // decides what happens next.
            val (weather, result) = withContext(Dispatchers.IO) {
                FetchWeatherBlock(this@ValdeRioExtension, lat, lon, quint, settings, battery)()
            }

            // NO_PHONE and NO_INTERNET return early and keep the previous weather; any other
            // non-success result still falls through, publishes the weather (possibly null) and
            // reports CONNECTED.
            when (result) {
                FetchResult.NO_PHONE    -> { lastFetchFailed = true; _connectionStateFlow.value = ConnectionState.NO_PHONE;    return }
                FetchResult.NO_INTERNET -> { lastFetchFailed = true; _connectionStateFlow.value = ConnectionState.NO_INTERNET; return }
                FetchResult.SUCCESS     -> lastFetchFailed = false
                else -> {}
            }

            Log.i(TAG, "fetchWeather: success — windSpeed=${weather?.windSpeed}, dir=${weather?.windDirectionText}(${weather?.windDirectionDeg}°), pt=${weather?.paymentType}, ui=${weather?.updateInterval}, info=${weather?.paymentStatus}")
            _connectionStateFlow.value = ConnectionState.CONNECTED
            _weatherFlow.value = weather
            if (weather != null) {
                // A "Trial" status is elevated to at least pt=3 before anything else uses it.
                val rawPt = weather.paymentType ?: 0
                // A missing pt counts as 0; Trial with pt 1 becomes 3 and applies the pt 3
                // defaults, while Trial with pt 4 keeps 4.
                val clampedPt = if (weather.paymentStatus == "Trial" && rawPt < 3) {
                    Log.i(TAG, "Trial status — elevating pt $rawPt → 3, applying defaults")
                    applyPaidDefaults(this@ValdeRioExtension, 3)
                    3
                } else rawPt
                _paymentTypeFlow.value = clampedPt
                savePaymentType(this@ValdeRioExtension, clampedPt)
                // Downgrade any stored fields that now exceed this tier.
                downgradeFieldsForPt(this@ValdeRioExtension, clampedPt)
                // Store the server's rate limit.
                apiUpdateIntervalSecs = weather.updateInterval
                // A "Paid!" alert reapplies the defaults on every response that carries it,
                // whether or not it was seen before.
                val alert = weather.forcedAlert
                if (alert != null && alert == "Paid!") {
                    Log.i(TAG, "Paid! alert received — applying defaults for pt=$clampedPt")
                    applyPaidDefaults(this@ValdeRioExtension, clampedPt)
                }
                // Only alert text that differs from the last one seen is published, and its delay
                // block runs in its own coroutine so this fetch can finish without waiting for it.
                if (alert != null && alert != lastSeenForcedAlert) {
                    lastSeenForcedAlert = alert
                    _forcedAlertFlow.value = alert
                    serviceScope.launch {
                        Log.i(TAG, "Forced alert: $alert")
                        FetchWeatherDelayBlock(this@ValdeRioExtension, alert)()
                    }
                }
            }
            // Each value is saved only when the response includes it.
            weather?.serverQuint?.let    { saveDeviceCode(this@ValdeRioExtension, it) }
            weather?.subscriptionActive?.let { saveSubscriptionActive(this@ValdeRioExtension, it) }
            weather?.paymentStatus?.let { savePaymentInfo(this@ValdeRioExtension, it) }
        } finally {
            // Runs on success, on an early return and on an exception, so shouldFetch cannot stay
            // blocked.
            _fetchingFlow.value = false
        }
    }


    /**
     * Truncates toward zero, so a fetch 90500 ms ago reports 90.
     */
    fun secondsSinceLastFetch(): Int {
        if (lastFetchTimeMs == 0L) return 0
        return ((System.currentTimeMillis() - lastFetchTimeMs) / 1000).toInt()
    }

    /**
     * With an interval of 300000 ms and a fetch 120000 ms ago, this returns 180; an overdue fetch,
     * or no fetch at all, gives a negative remainder that is clamped to 0.
     */
    fun secondsUntilNextFetch(): Int {
        val intervalMs = effectiveIntervalMs()
        val remaining = (lastFetchTimeMs + intervalMs - System.currentTimeMillis()) / 1000
        return if (remaining < 0) 0 else remaining.toInt()
    }

    /**
     * Refuses while a fetch is in flight; otherwise it passes once the effective interval has
     * elapsed since lastFetchTimeMs.
     */
    internal fun shouldFetch(): Boolean {
        if (_fetchingFlow.value) return false
        return System.currentTimeMillis() - lastFetchTimeMs >= effectiveIntervalMs()
    }
}
