/*
 * Runs the extension once, end to end, under Robolectric, and only prints its results without
 * asserting anything. A local weather server is started and its relay hosts are put in a system
 * property. The karoo object is installed and settings are saved before the extension service is
 * created. The run then feeds in profile, ride state, ride data and a location, and waits for
 * weather. It opens a data field view, pumps the main looper until RemoteViews arrive, and renders
 * that field and the settings screen to PNG files. Both waits share one 30-second deadline.
 */
package app.valderio.karoo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import io.hammerhead.karooext.models.DataPoint
import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.StreamState
import io.hammerhead.karooext.models.UserProfile
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.karoo.KarooSystemStandIn
import stubs.weather.WeatherApiServer

/**
 * The start: does the hosts' part, as the Karoo system and Android would, under Robolectric. Run it with
 * `mvn -B -q test -Dtest=ValdeRioStart -Dsurefire.failIfNoSpecifiedTests=false [-Dlat=.. -Dlon=.. -Dheading=..]`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ValdeRioStart {
    @Test
    fun start() {
        val server = WeatherApiServer()
        // Set before the extension is created, so the hosts are already in place when it starts.
        System.setProperty("karoo.relay.hosts", server.relayHosts)
        val karoo = KarooSystemStandIn().install()
        println("Weather API replacement at ${server.baseUrl}")

        // As a rider would on the settings screen: the temperature in the side field.
        runBlocking { saveSettings(RuntimeEnvironment.getApplication(), ValdeRioSettings(sideField1 = "temperature")) }
        val service = Robolectric.buildService(ValdeRioExtension::class.java).create()
        val extension = service.get()
        println("Extension started; consumers registered with the Karoo system: ${karoo.consumers.size}")

        val metric = UserProfile.PreferredUnit.UnitType.METRIC
        karoo.sendProfile(UserProfile(UserProfile.PreferredUnit(metric, metric)))
        karoo.sendRideState(RideState.Recording)
        // Each stream sends Streaming with a DataPoint keyed by the same type id, for example
        // speed at 8.5.
        mapOf("TYPE_SPEED_ID" to 8.5, "TYPE_HEART_RATE_ID" to 142.0, "TYPE_BATTERY_PERCENT_ID" to 76.0)
            .forEach { (type, value) -> karoo.sendStream(type, StreamState.Streaming(DataPoint(type, value))) }
        val lat = System.getProperty("lat", "46.5197").toDouble()
        val lon = System.getProperty("lon", "6.6323").toDouble()
        val heading = System.getProperty("heading", "90").toDouble()
        karoo.sendLocation(lat, lon, heading)
        println("Sent profile, ride state, ride data and location $lat, $lon heading $heading")

        val deadline = System.currentTimeMillis() + 30_000
        // Polls every 50 ms; if the deadline passes first, the run goes on and prints a null
        // weather.
        while (extension.weatherFlow.value == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        println("Request: ${server.requests.firstOrNull()}")
        println("Weather: ${extension.weatherFlow.value}")
        println("Connection: ${extension.connectionStateFlow.value}")

        val (emitter, record) = karoo.startView(extension, extension.types.first(), 480, 240)
        while (record.views.isEmpty() && System.currentTimeMillis() < deadline) {
            // Advancing the main looper by 100 ms runs posted view work, and the sleep lets
            // background threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        println("View events: configs ${record.configs}, ${record.views.size} RemoteViews")
        // last() throws NoSuchElementException if no RemoteViews arrived before the deadline.
        val field = record.views.last().apply(extension, FrameLayout(extension))
        println("Field: " + png(field, 480, 240, "target/valderio-field.png"))
        emitter.cancel()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Settings: " + png(activity.window.decorView, 480, 800, "target/valderio-settings.png"))

        service.destroy()
        println("Extension destroyed; consumers left: ${karoo.consumers.size}")
        server.close()
    }

    /**
     * Measures the view at exactly width × height, lays it out at the origin and draws it onto a
     * white ARGB bitmap. The path is relative to the working directory, and its folder must exist
     * or outputStream throws.
     */
    private fun png(view: View, width: Int, height: Int, path: String): String {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(android.graphics.Color.WHITE)
        view.draw(Canvas(bitmap))
        File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return File(path).absolutePath
    }
}
