/*
 * Completion callback for one event consumer: it runs the supplied action, or logs completion when
 * none was given, and then unregisters that consumer.
 */
package app.valderio.karoo

import io.hammerhead.karooext.KarooSystemService
import timber.log.Timber

private class AddConsumerCompleteHandler(private val onComplete: (() -> Unit)?,
                                         private val service: KarooSystemService, private val consumerId: String
) : Function0<Unit> {
    override fun invoke() {
        if (onComplete != null) onComplete.invoke()
        else Timber.Forest.i("KarooSystem: Operation complete.")
        // This runs after either branch, so the consumer is removed whether or not an action was
        // supplied.
        service.removeConsumer(consumerId)
    }
}
