// Stand-in for karoo-ext's KarooSystemService (the library is not served by any registry here), written
// from this project's calls: consumers are registered with the Karoo system through IKarooSystem, and
// each event is decoded from the "value" JSON of the Bundle it comes in. connect() binds to the system
// in [KarooSystemService.boundSystem], which the device side sets; without one it reports not connected.
package io.hammerhead.karooext

import android.content.Context
import android.os.Bundle
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.aidl.IKarooSystem
import io.hammerhead.karooext.internal.KarooSystemListener
import io.hammerhead.karooext.internal.defaultJson
import io.hammerhead.karooext.models.HardwareType
import io.hammerhead.karooext.models.KarooEventParams
import io.hammerhead.karooext.models.OnLocationChanged
import io.hammerhead.karooext.models.RideState
import io.hammerhead.karooext.models.UserProfile
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.serializer

class KarooSystemService(private val context: Context) {
    private var controller: IKarooSystem? = null
    private val listeners = ConcurrentHashMap<String, KarooSystemListener>()

    val packageName: String
        get() = context.packageName

    val hardwareType: HardwareType?
        get() = if (controller != null) HardwareType.KAROO else null

    /**
     * This stub binds at once to boundSystem and calls onConnection before returning, reporting
     * false when boundSystem is unset; the library instead binds to the Karoo system service and
     * reports the connection later.
     */
    fun connect(onConnection: ((Boolean) -> Unit)? = null) {
        controller = boundSystem
        listeners.values.forEach { it.register(controller) }
        onConnection?.invoke(controller != null)
    }

    fun disconnect() {
        listeners.values.forEach { it.unregister(controller) }
        listeners.clear()
        controller = null
    }

    fun removeConsumer(consumerId: String) {
        listeners.remove(consumerId)?.unregister(controller)
    }

    inline fun <reified T : Any> addConsumer(
        noinline onError: ((String) -> Unit)? = null,
        noinline onComplete: (() -> Unit)? = null,
        noinline onEvent: (T) -> Unit,
    ): String = addConsumer(paramsFor(T::class), onError, onComplete, onEvent)

    inline fun <reified T : Any> addConsumer(
        params: KarooEventParams,
        noinline onError: ((String) -> Unit)? = null,
        noinline onComplete: (() -> Unit)? = null,
        noinline onEvent: (T) -> Unit,
    ): String = addListener(params, serializer<T>(), onError, onComplete, onEvent)

    @PublishedApi
    internal fun paramsFor(type: KClass<*>): KarooEventParams = when (type) {
        OnLocationChanged::class -> OnLocationChanged.Params
        RideState::class -> RideState.Params
        UserProfile::class -> UserProfile.Params
        else -> throw IllegalArgumentException("No default params for $type")
    }

    @PublishedApi
    internal fun <T : Any> addListener(
        params: KarooEventParams,
        serializer: KSerializer<T>,
        onError: ((String) -> Unit)?,
        onComplete: (() -> Unit)?,
        onEvent: (T) -> Unit,
    ): String {
        val id = UUID.randomUUID().toString()
        val handler = object : IHandler.Stub() {
            override fun onNext(bundle: Bundle) {
                bundle.getString("value")?.let { defaultJson.decodeFromString(serializer.nullable, it) }?.let(onEvent)
            }

            override fun onError(msg: String) {
                onError?.invoke(msg)
                removeConsumer(id)
            }

            override fun onComplete() {
                onComplete?.invoke()
                removeConsumer(id)
            }
        }
        val listener = object : KarooSystemListener(id) {
            override fun register(system: IKarooSystem?) {
                system?.addEventConsumer(id, Bundle().apply {
                    putString("value", defaultJson.encodeToString(KarooEventParams.serializer(), params))
                    putString("package", packageName)
                }, handler)
            }

            override fun unregister(system: IKarooSystem?) {
                system?.removeEventConsumer(id)
            }
        }
        listeners[id] = listener
        listener.register(controller)
        return id
    }

    companion object {
        /** The Karoo system that connect() binds to in this process. */
        @Volatile
        var boundSystem: IKarooSystem? = null

        @JvmStatic
        fun runAction(service: KarooSystemService): Any {
            service.disconnect()
            return Unit
        }
    }
}
