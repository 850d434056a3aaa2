/*
 * Registers an event consumer with the Karoo system under the listener's id and unregisters it
 * again. Registration sends a Bundle that carries the JSON-encoded event parameters and this app's
 * package name, along with the handler that will receive the events.
 */
package app.valderio.karoo

import android.os.Bundle
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.aidl.IKarooSystem
import io.hammerhead.karooext.internal.KarooSystemListener
import io.hammerhead.karooext.internal.defaultJson
import io.hammerhead.karooext.models.KarooEventParams

private class AddConsumerListener(
    consumerId: String,
    private val params: KarooEventParams,
    private val service: KarooSystemService,
    private val consumer: IHandler,
) : KarooSystemListener(consumerId) {
    override fun register(karooSystem: IKarooSystem?) {
        // When the system interface is null, nothing is registered and no error is raised.
        karooSystem?.addEventConsumer(
            id,
            Bundle().apply {
                // The parameters are serialized with the library's default JSON configuration
                // before they cross the process boundary as a plain string.
                putString("value", defaultJson.encodeToString(KarooEventParams.serializer(), params))
                putString("package", service.packageName)
            },
            consumer,
        )
    }

    override fun unregister(karooSystem: IKarooSystem?) {
        // This removes the consumer by the same id that register used.
        karooSystem?.removeEventConsumer(id)
    }
}
