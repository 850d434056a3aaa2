/*
 * Fallback error callback: it forwards the message to the supplied handler, or logs it as
 * unhandled, and then removes the consumer identified by its id.
 */
package app.valderio.karoo

import io.hammerhead.karooext.KarooSystemService
import timber.log.Timber

private class AddConsumerFallbackErrorHandler(private val onError: ((String) -> Unit)?,
                                              private val service: KarooSystemService, private val consumerId: String
) : Function1<String, Unit> {
    override fun invoke(msg: String) {
        if (onError != null) onError.invoke(msg)
        else Timber.Forest.i("KarooSystem: Unhandled error: $msg")
        // Removal follows both branches, so the consumer is dropped after any reported error.
        service.removeConsumer(consumerId)
    }
}
