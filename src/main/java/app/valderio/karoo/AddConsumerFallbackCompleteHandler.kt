/*
 * Fallback completion callback: it runs the supplied action, or logs completion when none was
 * given, and then removes the consumer identified by its id.
 */
package app.valderio.karoo

import io.hammerhead.karooext.KarooSystemService
import timber.log.Timber

private class AddConsumerFallbackCompleteHandler(private val onComplete: (() -> Unit)?,
                                                 private val service: KarooSystemService, private val consumerId: String
) : Function0<Unit> {
    override fun invoke() {
        if (onComplete != null) onComplete.invoke()
        else Timber.Forest.i("KarooSystem: Operation complete.")
        // Removal follows both branches, so the consumer's id is released even when there is no
        // action.
        service.removeConsumer(consumerId)
    }
}
