package app.valderio.karoo

import android.graphics.Bitmap
import android.graphics.Color
import app.valderio.karoo.api.WeatherResponse
import app.valderio.karoo.datatypes.SideFieldValue
import app.valderio.karoo.datatypes.resolveSideField
import io.hammerhead.karooext.models.RideState
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.weather.WeatherApiServer.Account

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewTest {
    @Test
    fun showsTheArrowRelativeToTheHeadingAndTheWindSpeed(): Unit = Harness().use { h ->
        h.account(Account(paymentType = 4))
        h.fetch()
        val weather = h.extension.weatherFlow.value!!
        // wind from 90° right of the heading: the arrow points right
        h.karoo.sendLocation(46.5, 6.6, (weather.windDirectionDeg!! + 270) % 360)
        FieldView(h, 480, 240).use { field ->
            val view = field.await { "${weather.windSpeed!!.toInt()}" in texts(it) && image(it, "Wind direction") != null }
            assertNotNull(image(view, "Units and direction"))
            val arrow = image(view, "Wind direction")!!
            // the arrow's wide head lies in the right half: more of it there than in the top or bottom half
            fun half(x: Int, y: Int, w: Int, h: Int) = painted(Bitmap.createBitmap(arrow, x, y, w, h)).toDouble()
            val (w, hh) = arrow.width / 2 to arrow.height / 2
            // Painted pixels in the right half divided by those in the left half; a value above 1
            // means more paint on the right.
            val rightOverLeft = half(w, 0, w, arrow.height) / half(0, 0, w, arrow.height)
            val topOverBottom = half(0, 0, arrow.width, hh) / half(0, hh, arrow.width, hh)
            // The right-to-left ratio must pass 1.1 and also beat the vertical imbalance in either
            // direction, so an arrow that points mainly up or down fails even if it leans right.
            assertTrue("$rightOverLeft $topOverBottom", rightOverLeft > 1.1 && rightOverLeft > maxOf(topOverBottom, 1 / topOverBottom))
        }
    }

    @Test
    fun arrowBlinksOnlyWhileFetching(): Unit = Harness().use { h ->
        h.account(Account(paymentType = 4))
        h.fetch()
        FieldView(h, 480, 240).use { field ->
            field.await { image(it, "Wind direction") != null }
            // Turning relay HTTP off keeps the fetch started next from finishing, which the final
            // assertion relies on.
            h.karoo.relayHttp = false
            // The fetch runs on another thread because h.fetch blocks in runBlocking until it
            // ends, and the test must watch the field meanwhile.
            thread { h.fetch() }
            await { h.extension.fetchingFlow.value }
            // Each poll advances the looper by 300 ms, so the arrow must disappear and then
            // reappear within the wait, which makes one blink.
            field.await(step = 300) { image(it, "Wind direction") == null }
            field.await(step = 300) { image(it, "Wind direction") != null }
            // Still fetching after the blink, so the blink happened during the fetch and did not
            // come from the fetch ending.
            assertTrue(h.extension.fetchingFlow.value)
        }
    }

    @Test
    fun sideFieldsResolveRideDataWeatherComputedValuesAndPlaceholders() {
        val settings = ValdeRioSettings(speedUnits = "mph")
        val weather = WeatherResponse(temperature = 21.4, windSpeed = 20.0, windDirectionDeg = 60.0)
        val device = mapOf("TYPE_SPEED_ID" to 10.0, "TYPE_HEART_RATE_ID" to null)
        fun field(key: String, response: WeatherResponse?) =
            resolveSideField(30, 125, 350f, response, device, settings, "F", key)
        // A bike speed of 10.0 under mph settings shows 22.4, which is 10 × 2.237, the m/s-to-mph
        // factor.
        assertEquals(SideFieldValue("SPD", "22.4"), field("bikeSpeed", weather))
        // The temperature takes the unit letter passed in and rounds 21.4 to 21, with no
        // conversion.
        assertEquals(SideFieldValue("TEMP", "21", "°F"), field("temperature", weather))
        // A heading of 350 shows as N, and needs no weather.
        assertEquals(SideFieldValue("HDG", "N"), field("heading", null))
        assertEquals(SideFieldValue("LAST", "2m"), field("lastUpdate", null))
        // speed × cos(60° − 350°) = 20 × cos(70°)
        assertEquals(SideFieldValue("EWIND", "7"), field("effWind", weather))
        // Without a weather response the temperature field still appears, showing 0.
        assertEquals(SideFieldValue("TEMP", "0", "°F"), field("temperature", null))
        // The response carries no gusts, so the field shows 0 instead of disappearing.
        assertEquals(SideFieldValue("GUSTS", "0"), field("windGusts", weather))
        // A device value that is null yields no field at all, unlike a missing weather value.
        assertNull(field("heartRate", weather))
    }

    @Test
    fun sideFieldsTakeTheChosenTextSize() {
        // Each call builds its own Harness with the first side field set to temperature at the
        // given scale, and returns the painted-pixel count of the side-field image.
        fun sidePaint(scale: Float) =
            Harness { saveSettings(it, ValdeRioSettings(sideField1 = "temperature", sideFieldFontScale = scale)) }.use { h ->
                h.fetch()
                FieldView(h, 480, 240).use { field -> painted(image(field.await { image(it, "Side fields") != null }, "Side fields")!!) }
            }
        // Doubling the scale should roughly quadruple the painted area, since text grows in both
        // directions; requiring more than twice leaves a margin.
        assertTrue(sidePaint(1.5f) > sidePaint(0.75f) * 2)
    }

    @Test
    fun verticalFieldShowsForecastRadarBackgroundAndAlertBanner() =
        Harness { saveSettings(it, ValdeRioSettings(showForecast = true, showRadar = true)) }.use { h ->
            h.account(Account(paymentType = 4, forcedAlert = "Storm ahead"))
            FieldView(h, 300, 400).use { field ->
                field.await { true }
                h.fetch()
                await { h.extension.radarBitmapFlow.value != null }
                val view = field.await { image(it, "Forecast") != null && views(it).size > 8 }
                assertNotNull(image(view, "Lightning alert"))
                val radar = h.extension.radarBitmapFlow.value!!
                // The radar background is the ImageView with no content description whose bitmap
                // has the same pixels as the one in radarBitmapFlow.
                assertTrue(views(view).any { it is android.widget.ImageView && it.contentDescription == null &&
                    (it.drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap?.sameAs(radar) == true })
            }
        }

    @Test
    fun statusIconShowsNoGpsPausedNoInternetAndNoPhone(): Unit = Harness().use { h ->
        fun status(field: FieldView, color: Int) = field.await(40_000) { v ->
            image(v, "Connection status")?.let { it.getPixel(it.width / 2, it.height / 2) == color } == true
        }
        FieldView(h, 480, 240).use { field ->
            status(field, Color.rgb(255, 152, 0))
            h.karoo.sendRideState(RideState.Paused)
            h.account(Account(paymentType = 4, updateInterval = 0))
            h.karoo.sendLocation(46.5, 6.6, 0.0)
            // After a paused ride state, an account with updateInterval 0 and a location, the icon
            // must move to this second color.
            status(field, Color.rgb(67, 160, 71))
            h.karoo.relayHttp = false
            // As in the blink test, the fetch runs on another thread with relay HTTP off and is
            // left in progress while the third color is awaited.
            thread { h.fetch() }
            status(field, Color.rgb(33, 150, 243))
            // With the weather server closed and relay HTTP back on, the fetch that follows
            // returns, and the icon must show the last color.
            h.server.close()
            h.karoo.relayHttp = true
            h.fetch()
            status(field, Color.rgb(229, 57, 53))
        }
    }

    @Test
    fun registrationScreensShowLabelCodeAndQr(): Unit = Harness().use { h ->
        val code = h.server.deviceCode(loadQuint(h.context))
        fun registers(v: android.view.View) =
            "Register" in texts(v) && code in texts(v) && image(v, "Registration QR code") != null
        FieldView(h, 480, 240).use { field ->
            h.account(Account(paymentType = 3, subscriptionActive = true))
            h.fetch()
            field.await(ready = ::registers)
            // free mode: the nag shows the code for five of every 300 seconds
            h.account(Account(paymentType = 0, freeMode = true))
            h.fetch()
            field.await(ready = ::registers)
            // Each poll advances the looper by 1 s, so as time passes the screen must leave the
            // nag and show the wind arrow again.
            field.await(step = 1000) { image(it, "Wind direction") != null }
        }
    }
}
