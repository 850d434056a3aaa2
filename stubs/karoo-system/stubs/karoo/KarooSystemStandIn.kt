// Stand-in for the Karoo system, the device side that an extension binds to (not the device's code: a plain
// stand-in that lets the project run). It keeps the consumers that KarooSystemService registers, sends them
// the events its caller gives, relays their HTTP requests with java.net (the system property
// karoo.relay.hosts, "host=base URL,...", maps a host to a server on this machine) and starts views of a
// data type the way the device does.
package stubs.karoo

import android.content.Context
import android.os.Bundle
import android.widget.RemoteViews
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.aidl.IKarooSystem
import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.internal.defaultJson
import io.hammerhead.karooext.models.HttpResponseState
import io.hammerhead.karooext.models.KarooEventParams
import io.hammerhead.karooext.models.OnHttpResponse
import io.hammerhead.karooext.models.OnLocationChanged
import io.hammerhead.karooext.models.OnStreamState
import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.StreamState
import io.hammerhead.karooext.models.UserProfile
import io.hammerhead.karooext.models.ViewConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.encodeToString

class KarooSystemStandIn : IKarooSystem {
    class Consumer(val params: KarooEventParams, val handler: IHandler)

    val consumers = ConcurrentHashMap<String, Consumer>()

    /** False leaves HTTP requests unanswered, as when no phone is connected. */
    @Volatile
    var relayHttp = true
    private val relayThreads = Executors.newCachedThreadPool()

    /** Makes this the Karoo system that KarooSystemService.connect() binds to. */
    fun install() = apply { KarooSystemService.boundSystem = this }

    override fun addEventConsumer(id: String, params: Bundle, handler: IHandler) {
        val decoded = defaultJson.decodeFromString(KarooEventParams.serializer(), params.getString("value")!!)
        consumers[id] = Consumer(decoded, handler)
        if (decoded is OnHttpResponse.MakeHttpRequest && relayHttp) relayThreads.execute { relay(decoded, handler) }
    }

    override fun removeEventConsumer(id: String) {
        consumers.remove(id)
    }

    fun sendLocation(lat: Double, lng: Double, heading: Double?) =
        send(OnLocationChanged.Params, OnLocationChanged(lat, lng, heading))

    fun sendRideState(state: RideState) = send(RideState.Params, state)

    fun sendProfile(profile: UserProfile) = send(UserProfile.Params, profile)

    fun sendStream(typeId: String, state: StreamState) =
        send(OnStreamState.StartStreaming(typeId), OnStreamState(state))

    private inline fun <reified E> send(params: KarooEventParams, event: E) {
        val bundle = Bundle().apply { putString("value", defaultJson.encodeToString(event)) }
        consumers.values.filter { it.params == params }.forEach { it.handler.onNext(bundle) }
    }

    private fun relay(request: OnHttpResponse.MakeHttpRequest, handler: IHandler) {
        val state = try {
            val connection = URI(onThisMachine(request.url)).toURL().openConnection() as HttpURLConnection
            connection.requestMethod = request.method
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val status = connection.responseCode
            val body = (if (status < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() }
            HttpResponseState.Complete(status, body)
        } catch (e: IOException) {
            HttpResponseState.Complete(0, null, e.toString())
        }
        handler.onNext(Bundle().apply { putString("value", defaultJson.encodeToString(OnHttpResponse(state))) })
    }

    private fun onThisMachine(url: String): String {
        val uri = URI(url)
        val base = System.getProperty("karoo.relay.hosts").orEmpty().split(',')
            .firstOrNull { it.substringBefore('=') == uri.host }?.substringAfter('=') ?: return url
        return base.trimEnd('/') + uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")
    }

    /** What a started view sent: each UpdateGraphicConfig as JSON and each RemoteViews. */
    class ViewRecord : IHandler.Stub() {
        val configs = CopyOnWriteArrayList<String>()
        val views = CopyOnWriteArrayList<RemoteViews>()

        override fun onNext(bundle: Bundle) {
            bundle.getString("value")?.let(configs::add)
            @Suppress("DEPRECATION")
            (bundle.getParcelable("view") as RemoteViews?)?.let(views::add)
        }

        override fun onError(msg: String) {}

        override fun onComplete() {}
    }

    /** Starts a view of [dataType] at [width]×[height] px; cancel() on the returned emitter ends it. */
    fun startView(context: Context, dataType: DataTypeImpl, width: Int, height: Int): Pair<ViewEmitter, ViewRecord> {
        val record = ViewRecord()
        val emitter = ViewEmitter(context.packageName, record)
        dataType.startView(context, ViewConfig(width to height), emitter)
        return emitter to record
    }
}
