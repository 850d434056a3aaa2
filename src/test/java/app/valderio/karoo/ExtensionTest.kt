/*
 * Checks the extension through a Harness that exposes the karoo object, a local server, the
 * extension and a context. Each test sends profile, stream or location events, or sets the
 * server's Account, and then waits on the extension's state flows or inspects the paths in
 * server.requests. Some tests pass Harness a block that saves starting settings.
 */
package app.valderio.karoo

import android.graphics.BitmapFactory
import io.hammerhead.karooext.models.DataPoint
import io.hammerhead.karooext.models.OnStreamState
import io.hammerhead.karooext.models.StreamState
import io.hammerhead.karooext.models.UserProfile
import io.hammerhead.karooext.models.UserProfile.PreferredUnit.UnitType.IMPERIAL
import io.hammerhead.karooext.models.UserProfile.PreferredUnit.UnitType.METRIC
import java.net.URI
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.weather.WeatherApiServer.Account

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExtensionTest {
    /**
     * Blocks for the first value of the stored settings stream, so each call reads the current
     * snapshot.
     */
    private fun settings(h: Harness) = runBlocking { streamSettings(h.context).first() }

    @Test
    fun connectsSubscribesAndLeavesNoConsumerOnDestroy() {
        val h = Harness()
        val params = h.karoo.consumers.values.map { it.params }
        // location, ride state, the user profile and one stream a ride-data type
        assertEquals(25, params.size)
        // Compared as sets, so order and duplicates in DEVICE_TYPE_IDS do not matter.
        assertEquals(ValdeRioExtension.DEVICE_TYPE_IDS.toSet(),
            params.filterIsInstance<OnStreamState.StartStreaming>().map { it.dataTypeId }.toSet())
        // Closing the harness must remove every consumer and leave no hardware type on the system
        // service.
        h.close()
        assertTrue(h.karoo.consumers.isEmpty())
        assertNull(h.extension.karooSystem.hardwareType)
    }

    @Test
    fun locationFetchesWeatherForThatPosition(): Unit = Harness().use { h ->
        h.karoo.sendLocation(46.5, 6.6, 90.0)
        await { h.extension.weatherFlow.value != null }
        // single() fails if more than one request was made. The path carries latitude and
        // longitude to six decimals, followed by kph and C, and the request itself is the failure
        // message.
        assertTrue(h.server.requests.single(), "/46.500000/6.600000/0?lang=en&su=kph&tu=C" in h.server.requests.single())
        assertEquals(h.server.deviceCode(loadQuint(h.context)), h.extension.weatherFlow.value!!.serverQuint)
        assertEquals(ConnectionState.CONNECTED, h.extension.connectionStateFlow.value)
    }

    @Test
    fun unreachableServerGivesNoInternet(): Unit = Harness().use { h ->
        h.server.close()
        // With the server closed before the location arrives, the test expects NO_INTERNET and no
        // weather.
        h.karoo.sendLocation(46.5, 6.6, 90.0)
        await { h.extension.connectionStateFlow.value == ConnectionState.NO_INTERNET }
        assertNull(h.extension.weatherFlow.value)
    }

    @Test
    fun noSecondFetchWhileOneRunsNoPhoneWhenUnansweredAndFiveMinutesAfterAFailure(): Unit = Harness().use { h ->
        h.karoo.relayHttp = false
        // With the relay off, the request goes unanswered. The second location is sent while this
        // fetch runs and must not start another, so lastFetchLat stays 1.0.
        h.karoo.sendLocation(1.0, 1.0, 0.0)
        await { h.extension.fetchingFlow.value }
        h.karoo.sendLocation(2.0, 2.0, 0.0)
        await(40_000) { !h.extension.fetchingFlow.value }
        assertEquals(ConnectionState.NO_PHONE, h.extension.connectionStateFlow.value)
        assertEquals(1.0, h.extension.lastFetchLat, 0.0)
        // The range fits a 300 s wait counted from the failure, with room for time already passed.
        assertTrue(h.extension.secondsUntilNextFetch() in 265..300)
        h.karoo.relayHttp = true
        h.karoo.sendLocation(3.0, 3.0, 0.0)
        Thread.sleep(500)
        // During that wait a new location sends nothing to the server, even with the relay back
        // on.
        assertTrue(h.server.requests.isEmpty())
    }

    @Test
    fun intervalIsTheStricterOfTheUsersAndTheServersLimit(): Unit = Harness().use { h ->
        h.account(Account(paymentType = 4, updateInterval = 900))
        h.fetch()
        // The server's 900 s limit applies; the range allows up to two seconds to pass after the
        // fetch.
        assertTrue(h.extension.secondsUntilNextFetch() in 898..900)
        // without a server limit, the local table: 60 minutes at payment type 0
        h.account(Account(paymentType = 0))
        h.fetch()
        assertTrue(h.extension.secondsUntilNextFetch() in 3598..3600)
        runBlocking { saveSettings(h.context, ValdeRioSettings(updateIntervalMin = 15)) }
        // Waits until the saved 15 minutes reaches currentSettings, so the next fetch sees 15 × 60
        // = 900 s.
        await { h.extension.currentSettings?.updateIntervalMin == 15 }
        h.account(Account(paymentType = 4))
        h.fetch()
        assertTrue(h.extension.secondsUntilNextFetch() in 898..900)
    }

    @Test
    fun trialIsRaisedToThreeWithPaidDefaultsAndTheAccountIsSaved(): Unit = Harness().use { h ->
        h.account(Account(paymentType = 0, status = "Trial", subscriptionActive = true))
        h.fetch()
        val s = settings(h)
        runBlocking {
            // A Trial at payment type 0 is stored as type 3, together with the server's device
            // code, the subscription flag and the status text.
            assertEquals(3, streamPaymentType(h.context).first())
            assertEquals(h.server.deviceCode(loadQuint(h.context)), streamDeviceCode(h.context).first())
            assertEquals(true, streamSubscriptionActive(h.context).first())
            assertEquals("Trial", streamPaymentInfo(h.context).first())
        }
        assertEquals(listOf("temperature", "humidity", "rainChance", "none", "none"),
            listOf(s.sideField1, s.sideField2, s.sideField3, s.sideField4, s.sideField5))
        assertTrue(s.showForecast && s.showRadar)
    }

    @Test
    fun paidAlertFillsFreeFieldsAndADowngradeClearsFieldsAndSource() =
        Harness { saveSettings(it, ValdeRioSettings(weatherSource = 5, sideField2 = "ozone")) }.use { h ->
            h.account(Account(paymentType = 4, forcedAlert = "Paid!"))
            // At type 4, ozone stays in field 2, the other fields come out as listed below, and
            // source 5 is kept.
            h.fetch()
            var s = settings(h)
            assertEquals(listOf("temperature", "ozone", "rainChance", "windGusts", "aqi"),
                listOf(s.sideField1, s.sideField2, s.sideField3, s.sideField4, s.sideField5))
            assertEquals(5, s.weatherSource)
            // Dropping to type 2 resets fields 4 and 5 to none and the source to 0, while fields 1
            // to 3 remain.
            h.account(Account(paymentType = 2))
            h.fetch()
            s = settings(h)
            assertEquals(listOf("temperature", "ozone", "rainChance", "none", "none"),
                listOf(s.sideField1, s.sideField2, s.sideField3, s.sideField4, s.sideField5))
            assertEquals(0, s.weatherSource)
        }

    @Test
    fun requestCarriesUnitsSourceFieldsForecastAndRadarByLevel(): Unit = Harness {
        // Seeds knots, source 6, a duplicate, an unknown and a bikeSpeed field, plus custom radar
        // settings, to check how each reaches the request.
        saveSettings(it, ValdeRioSettings(speedUnits = "knots", weatherSource = 6, sideField1 = "humidity",
            sideField2 = "humidity", sideField3 = "bogus", sideField4 = "windGusts", sideField5 = "bikeSpeed",
            showForecast = true, showRadar = true, radarStyle = 2, radarColor = 4, radarZoom = 1))
    }.use { h ->
        h.account(Account(paymentType = 4))
        // In this test the second unit sets temperature, so IMPERIAL here gives F.
        h.karoo.sendProfile(UserProfile(UserProfile.PreferredUnit(METRIC, IMPERIAL)))
        await { h.extension.tempUnitsFlow.value == "F" }
        h.fetch(1.0, 2.0)
        h.extension.registerViewSize("view", 1120 to 800)
        h.fetch(1.0, 2.0)
        h.account(Account(paymentType = 3))
        h.fetch(1.0, 2.0)
        h.fetch(1.0, 2.0)
        // Takes the first, second and fourth /14/ requests and skips the third; fewer than four
        // would throw. The first request, sent before any view size is known, has no radar
        // parameters.
        val (none, custom, _, fixed) = h.server.requests.filter { it.startsWith("/14/") }
        assertEquals("/14/${loadQuint(h.context)}/K:1.0.1/karoo-robolectric/1.000000/2.000000/6?lang=en&su=knots&tu=F&opt=3-7-17-z", none)
        // After a 1120 × 800 view is registered, the radar is requested at half size, 560 × 400,
        // with the saved style, colour and zoom at type 4.
        assertTrue(custom, custom.endsWith("&tu=F&sr=true&rs=2&rc=4&rz=1&w=560&h=400&opt=3-7-17-z"))
        // At type 3, the saved radar style, colour and zoom are replaced by rs=1, rc=7 and rz=0.
        assertTrue(fixed, fixed.endsWith("&tu=F&sr=true&rs=1&rc=7&rz=0&w=560&h=400&opt=3-7-17-z"))
    }

    @Test
    fun profileSetsSpeedUnitsOnceAndStreamsKeepOnlyLiveValues(): Unit = Harness().use { h ->
        h.karoo.sendProfile(UserProfile(UserProfile.PreferredUnit(IMPERIAL, METRIC)))
        await { settings(h).speedUnits == "mph" }
        h.karoo.sendProfile(UserProfile(UserProfile.PreferredUnit(METRIC, IMPERIAL)))
        await { h.extension.tempUnitsFlow.value == "F" }
        // The second profile changes the temperature units but leaves speed units at mph, so speed
        // units are set only once.
        assertEquals("mph", settings(h).speedUnits)
        h.karoo.sendStream("TYPE_SPEED_ID", StreamState.Streaming(DataPoint("TYPE_SPEED_ID", 8.5)))
        assertEquals(8.5, h.extension.deviceDataFlow.value["TYPE_SPEED_ID"]!!, 0.0)
        h.karoo.sendStream("TYPE_SPEED_ID", StreamState.Idle)
        // Idle keeps the key in the map with a null value instead of removing it.
        assertTrue("TYPE_SPEED_ID" in h.extension.deviceDataFlow.value)
        assertNull(h.extension.deviceDataFlow.value["TYPE_SPEED_ID"])
    }

    @Test
    fun radarImageIsFetchedForTheNamedPathAndTimeStamped() =
        Harness { saveSettings(it, ValdeRioSettings(showRadar = true)) }.use { h ->
            h.account(Account(paymentType = 3))
            h.extension.registerViewSize("view", 400 to 300)
            h.karoo.sendLocation(46.5, 6.6, 0.0)
            await { h.extension.radarBitmapFlow.value != null }
            val path = h.extension.weatherFlow.value!!.radarPath!!
            val served = URI("${h.server.baseUrl}/$path").toURL().readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            val stamped = h.extension.radarBitmapFlow.value!!
            assertEquals(400 to 300, stamped.width to stamped.height)
            // the time is drawn in the top middle and nowhere else
            assertTrue((0 until 400).any { x -> (0 until 60).any { y -> stamped.getPixel(x, y) != served.getPixel(x, y) } })
            // At 400 px wide, the stamp is 40 px text with its baseline at 52 px, so it is
            // expected in the top 60 rows checked above. This pixel near the bottom left stays as
            // served.
            assertEquals(served.getPixel(10, 290), stamped.getPixel(10, 290))
        }

    @Test
    fun forcedAlertIsShownAndClearedFiveMinutesLaterUnlessReplaced(): Unit = Harness().use { h ->
        h.account(Account(forcedAlert = "Storm ahead"))
        h.fetch()
        assertEquals("Storm ahead", h.extension.forcedAlertFlow.value)
        // runTest's virtual time lets any delay inside the block pass at once. The block clears
        // the alert only if it still matches the given text.
        runTest { FetchWeatherDelayBlock(h.extension, "Storm ahead")() }
        assertNull(h.extension.forcedAlertFlow.value)
        h.extension._forcedAlertFlow.value = "Hail"
        runTest { FetchWeatherDelayBlock(h.extension, "Storm ahead")() }
        assertEquals("Hail", h.extension.forcedAlertFlow.value)
    }

    @Test
    fun windHistoryTakesASegmentEvery30SecondsAndTheNextRequestCarriesIt() = Harness().use { h ->
        h.account(Account(paymentType = 4))
        h.fetch()
        val windDeg = h.extension.weatherFlow.value!!.windDirectionDeg!!
        // wind from 90° left of the heading: a left crosswind
        h.karoo.sendLocation(46.5, 6.6, (windDeg + 90) % 360)
        // For example, wind at 300° gives a heading of 30°. The test waits up to 40 s for the
        // first recorded segment.
        await(40_000) { h.extension.windHistory.isNotEmpty() }
        assertEquals("l", h.extension.windHistory)
        h.fetch()
        // The next request carries the recorded history as its last parameter, trk=l.
        assertTrue(h.server.requests.last(), h.server.requests.last().endsWith("&trk=l"))
    }
}
