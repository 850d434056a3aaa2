/*
 * Wraps an optional error callback as a (String) -> Unit that also removes the consumer registered
 * under consumerId.
 */
package app.valderio.karoo

import io.hammerhead.karooext.KarooSystemService
import timber.log.Timber

class RideStateConsumerErrorHandler(
    private val onError: ((String) -> Unit)?,
    private val service: KarooSystemService,
    private val consumerId: String,
) : (String) -> Unit {

    private fun runCallback(msg: String) {
        // The error log, which includes msg, runs only when onError is null, because a present
        // callback returns Unit, which is not null.
        onError?.invoke(msg) ?: Timber.e("KarooSystem: Unhandled error: $msg")
        service.removeConsumer(consumerId)
    }

    override fun invoke(msg: String) = runCallback(msg)
}
