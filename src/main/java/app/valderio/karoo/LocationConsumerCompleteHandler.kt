/*
 * Wraps an optional completion callback as a () -> Unit that also removes the consumer registered
 * under consumerId.
 */
package app.valderio.karoo

import io.hammerhead.karooext.KarooSystemService
import timber.log.Timber

class LocationConsumerCompleteHandler(
    private val onComplete: (() -> Unit)?,
    private val service: KarooSystemService,
    private val consumerId: String,
) : () -> Unit {

    private fun runCallback() {
        // The error log runs only when onComplete is null, because a present callback returns
        // Unit, which is not null.
        onComplete?.invoke() ?: Timber.e("KarooSystem: Consumer completed without handler")
        service.removeConsumer(consumerId)
    }

    override fun invoke() = runCallback()
}
