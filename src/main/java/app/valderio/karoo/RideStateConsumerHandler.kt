/*
 * Receives ride state events over the IHandler binder interface and sends each one to a callback:
 * decoded states, error messages and completion each have their own.
 */
package app.valderio.karoo

import android.os.Bundle
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.internal.defaultJson
import io.hammerhead.karooext.models.RideState
import kotlinx.serialization.builtins.nullable
import timber.log.Timber

class RideStateConsumerHandler(
    private val onNextCallback: (RideState) -> Unit,
    private val onErrorCallback: (String) -> Unit,
    private val onCompleteCallback: () -> Unit,
) : IHandler.Stub() {

    override fun onNext(bundle: Bundle) {
        // If the "value" string is missing or its JSON decodes to null, onNextCallback is skipped
        // and the raw string, which may be null, is logged as a warning.
        bundle.getString("value")?.let { defaultJson.decodeFromString(RideState.serializer().nullable, it) }?.also {
            onNextCallback.invoke(it)
        } ?: Timber.w(bundle.getString("value"))
    }

    override fun onError(msg: String) {
        onErrorCallback.invoke(msg)
    }

    override fun onComplete() {
        onCompleteCallback.invoke()
    }
}
