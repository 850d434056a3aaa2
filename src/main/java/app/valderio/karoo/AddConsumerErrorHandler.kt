/*
 * Error callback for one event consumer: it passes the message to the supplied handler, or logs it
 * as unhandled, and then unregisters the consumer.
 */
package app.valderio.karoo

import io.hammerhead.karooext.KarooSystemService
import timber.log.Timber

private class AddConsumerErrorHandler(private val onError: ((String) -> Unit)?,
                                      private val service: KarooSystemService, private val consumerId: String
) : Function1<String, Unit> {
    override fun invoke(msg: String) {
        if (onError != null) onError.invoke(msg)
        else Timber.Forest.i("KarooSystem: Unhandled error: $msg")
        // This runs after either branch, so an error always ends this consumer's registration.
        service.removeConsumer(consumerId)
    }
}
