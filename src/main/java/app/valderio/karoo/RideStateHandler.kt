/*
 * Turns each ride-state event into the paused flag, which is true only for Paused and false for
 * any other state.
 */
package app.valderio.karoo

import io.hammerhead.karooext.models.RideState

internal class RideStateHandler(
    private val extension: ValdeRioExtension
) : Function1<RideState, Unit> {
    override fun invoke(state: RideState) {
        extension._pausedFlow.value = state is RideState.Paused
    }
}
