/*
 * For a single data type id, stores the latest stream value in the shared device-data map under
 * that id.
 */
package app.valderio.karoo

import io.hammerhead.karooext.models.OnStreamState
import io.hammerhead.karooext.models.StreamState
import kotlinx.coroutines.flow.update

internal class StreamStateHandler(
    private val extension: ValdeRioExtension,
    private val typeId: String
) : Function1<OnStreamState, Unit> {
    override fun invoke(event: OnStreamState) {
        // A non-streaming state, or a data point without a single value, stores null for the id
        // instead of removing the entry.
        val data = (event.state as? StreamState.Streaming)?.dataPoint?.singleValue
        // Update flow atomically with a compare-and-set loop
        extension._deviceDataFlow.update { current -> current + (typeId to data) }
    }
}
