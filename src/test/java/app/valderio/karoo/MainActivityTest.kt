/*
 * Robolectric tests for MainActivity's settings screen, read through the Compose semantics tree
 * rather than through views. Each test calls open, which clears the DataStore, lets its setup
 * block store a payment type, settings or a device code, and only then builds the activity, so the
 * screen starts from exactly those values. screenNodes and screenTexts flatten the semantics tree
 * after idling the main looper. awaitTexts polls them through the shared await until the stored
 * values have reached the screen. Writes are checked by reading streamSettings back from the same
 * DataStore.
 */
package app.valderio.karoo

import android.content.Context
import android.app.Activity
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The semantics nodes of [activity]'s Compose content. */
fun screenNodes(activity: Activity): List<SemanticsNode> {
    // Runs pending main-looper work first, so the semantics tree reflects any state change already
    // posted.
    shadowOf(Looper.getMainLooper()).idle()
    fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
    // single() fails the test if the decor view holds no Compose root or more than one.
    val root = views(activity.window.decorView).filterIsInstance<RootForTest>().single()
    return walk(root.semanticsOwner.unmergedRootSemanticsNode)
}

/**
 * A node's Text property is a list, so one node can add several strings and a node without text
 * adds none.
 */
fun screenTexts(activity: Activity) = screenNodes(activity).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private lateinit var activity: MainActivity

    private fun open(setup: suspend (Context) -> Unit = {}) {
        runBlocking {
            // Clearing before setup keeps keys stored by an earlier open in the same test out of
            // this one, which matters where a test opens three times.
            context.valdeRioDataStore.edit { it.clear() }
            setup(context)
        }
        // A new activity is built on each call, and activity always points at the newest one.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Waits until the screen, as the stored values reach it, satisfies [ready]. */
    private fun awaitTexts(ready: (List<String>) -> Boolean): List<String> {
        var texts = emptyList<String>()
        // Keeps the last list seen, so the caller gets the texts that satisfied ready rather than
        // a fresh read that might differ.
        await { ready(screenTexts(activity).also { texts = it }) }
        return texts
    }

    private fun switches() = screenNodes(activity).filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }

    /**
     * A switch counts as enabled when its node carries no Disabled property.
     */
    private fun switchesEnabled() = switches().map { it.config.getOrNull(SemanticsProperties.Disabled) == null }

    @Test
    fun opensTheSettingsScreen() {
        open()
        val texts = screenTexts(activity)
        assertTrue(texts.toString(), "ValdeRio" in texts && "Speed Units" in texts)
    }

    @Test
    fun paymentTypeGatesSourcesIntervalsSwitchesRadarOptionsAndFields() {
        // free: the first source in place of the stored one, 60 minutes, one field, no forecast or radar
        open { savePaymentType(it, 0); saveSettings(it, ValdeRioSettings(weatherSource = 5, showRadar = true)) }
        var texts = awaitTexts { "60 minutes" in it }
        assertTrue(texts.toString(), "World Weather" in texts && "Left Field 1" in texts)
        assertFalse(texts.toString(), "WeatherBit" in texts || "Left Field 2" in texts || "Radar Style" in texts)
        // Both switches are present at payment type 0, but neither is enabled.
        assertEquals(listOf(false, false), switchesEnabled())

        // With updateIntervalMin = 5 stored, payment type 3 is expected to show 10 minutes and the
        // radar notice, with both switches enabled.
        open { savePaymentType(it, 3); saveSettings(it, ValdeRioSettings(showRadar = true, updateIntervalMin = 5)) }
        texts = awaitTexts { "Left Field 5" in it }
        assertTrue(texts.toString(), "10 minutes" in texts && "Radar customization requires Premium subscription" in texts)
        assertEquals(listOf(true, true), switchesEnabled())

        // At payment type 4 the radar style, color and zoom options appear, and a 5-minute
        // interval is shown.
        open { savePaymentType(it, 4); saveSettings(it, ValdeRioSettings(showRadar = true)) }
        texts = awaitTexts { "Radar Style" in it }
        assertTrue(texts.toString(), "Radar Color" in texts && "Radar Zoom" in texts && "5 minutes" in texts)
    }

    @Test
    fun choiceIsSavedAndReadBack() {
        open { savePaymentType(it, 3); saveSettings(it, ValdeRioSettings(speedUnits = "mph", weatherSource = 2)) }
        awaitTexts { "AccuWeather" in it }
        // Clicks the first switch through its semantics OnClick action, as a tap would.
        switches().first().config[SemanticsActions.OnClick].action!!.invoke()
        // Idles the looper on each poll so the click's save can run, then reads the store until
        // showForecast turns true.
        await { shadowOf(Looper.getMainLooper()).idle(); runBlocking { streamSettings(context).first() }.showForecast }
        val stored = runBlocking { streamSettings(context).first() }
        // The toggle must keep the units and source that were stored before it.
        assertEquals("mph" to 2, stored.speedUnits to stored.weatherSource)
        // Reading switches() again checks that the screen re-rendered from the new state.
        assertEquals(ToggleableState.On, switches().first().config[SemanticsProperties.ToggleableState])
    }

    @Test
    fun textEditsAreSavedAndUnparsableNumbersIgnored() {
        open()
        val state = mutableStateOf(ValdeRioSettings(port = 8080))
        // The handlers get runBlocking's scope, so any coroutine they launch on it finishes before
        // runBlocking returns and the read below sees the saves.
        runBlocking {
            AliasChangeHandler(state, this, activity)("Rider")
            // An empty string does not parse as a port, so the stored port stays 8080, taken from
            // the state.
            PortChangeHandler(state, this, activity)("")
        }
        val stored = runBlocking { streamSettings(context).first() }
        assertEquals("Rider" to 8080, stored.alias to stored.port)
    }

    @Test
    fun trialShowsTheDeviceCodeAndItsQrCode() {
        open { savePaymentInfo(it, "Trial"); saveDeviceCode(it, "ABC123") }
        val texts = awaitTexts { "Scan to register" in it }
        assertTrue(texts.toString(), "Device Code" in texts && "ABC123" in texts && "Status: Trial" in texts)
    }
}
