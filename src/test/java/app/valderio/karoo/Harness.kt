package app.valderio.karoo

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import stubs.karoo.KarooSystemStandIn
import stubs.weather.WeatherApiServer

/**
 * The extension as a Karoo runs it: on the Karoo system stand-in, its relay pointed at the weather API
 * replacement, over a DataStore that holds only what [setup] stores.
 */
class Harness(setup: suspend (Context) -> Unit = {}) : AutoCloseable {
    val server = WeatherApiServer()
    val karoo = KarooSystemStandIn().install()
    val context: Context = RuntimeEnvironment.getApplication()

    init {
        System.setProperty("karoo.relay.hosts", server.relayHosts)
        runBlocking {
            context.valdeRioDataStore.edit { it.clear() }
            setup(context)
        }
    }

    val service = Robolectric.buildService(ValdeRioExtension::class.java).create()
    val extension: ValdeRioExtension = service.get()

    /** What the server's billing side answers for this device from now on. */
    fun account(account: WeatherApiServer.Account) = server.setAccount(loadQuint(context), account)

    /** Runs the extension's own fetch for a position to its end. */
    fun fetch(lat: Double = 46.5, lon: Double = 6.6) = runBlocking { extension.fetchWeather(lat, lon) }

    override fun close() {
        service.destroy()
        server.close()
    }
}

fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
    }
}
