/*
 * Handler on the Binder side that receives stream events as Bundles. It decodes the JSON in the
 * "value" entry into an OnStreamState and forwards it. Error and completion signals go straight to
 * the matching callbacks.
 */
package app.valderio.karoo

import android.os.Bundle
import io.hammerhead.karooext.aidl.IHandler
import io.hammerhead.karooext.internal.defaultJson
import io.hammerhead.karooext.models.OnStreamState
import kotlinx.serialization.builtins.nullable
import timber.log.Timber

private class AddConsumerNextHandler(private val onNextCallback: (OnStreamState) -> Unit,
                                     private val onErrorCallback: (String) -> Unit,
                                     private val onCompleteCallback: () -> Unit
) : IHandler.Stub() {
    override fun onNext(bundle: Bundle) {
        // A missing entry and a JSON null both fall through to the elvis branch and are logged
        // rather than forwarded. Malformed JSON throws from decodeFromString and is not logged.
        bundle.getString("value")
            ?.let { defaultJson.decodeFromString(OnStreamState.serializer().nullable, it) }
            ?.let { onNextCallback.invoke(it) }
            ?: Timber.Forest.e("Failed to decode ${bundle.getString("value")}")
    }

    override fun onError(msg: String) {
        onErrorCallback(msg)
    }

    override fun onComplete() {
        onCompleteCallback()
    }
}
