/*
 * Registers an IHandler with the Karoo system as an event consumer under the listener's id,
 * passing the ride state event params as JSON, and removes it again by that id.
 */
package app.valderio.karoo

import android.os.Bundle
import io.hammerhead.karooext.KarooSystemService
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.aidl.IKarooSystem
import io.hammerhead.karooext.internal.KarooSystemListener
import io.hammerhead.karooext.internal.defaultJson
import io.hammerhead.karooext.models.KarooEventParams

class RideStateConsumerListener(
    consumerId: String,
    private val params: KarooEventParams,
    private val service: KarooSystemService,
    private val consumer: IHandler,
) : KarooSystemListener(consumerId) {

    override fun register(karooSystem: IKarooSystem?) {
        // A null karooSystem makes registration do nothing; otherwise the bundle carries the
        // params, encoded with defaultJson, under "value" and this app's package name under
        // "package".
        karooSystem?.let {
            val packageName = service.packageName
            val bundle = Bundle()
            bundle.putString("value", defaultJson.encodeToString(KarooEventParams.serializer(), params))
            bundle.putString("package", packageName)
            it.addEventConsumer(id, bundle, consumer)
        }
    }

    override fun unregister(karooSystem: IKarooSystem?) {
        // Unregistering relies only on the id, so it must match the id used in register.
        karooSystem?.removeEventConsumer(id)
    }
}
