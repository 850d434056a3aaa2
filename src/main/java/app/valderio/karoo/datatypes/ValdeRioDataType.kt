package app.valderio.karoo.datatypes

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import androidx.compose.ui.unit.DpSize
import androidx.glance.appwidget.GlanceRemoteViews
import app.valderio.karoo.ConnectionState
import app.valderio.karoo.ValdeRioExtension
import app.valderio.karoo.ValdeRioSettings
import app.valderio.karoo.api.WeatherResponse
import io.hammerhead.karooext.extension.DataTypeImpl
import io.hammerhead.karooext.internal.ViewEmitter
import io.hammerhead.karooext.models.UpdateGraphicConfig
import io.hammerhead.karooext.models.ViewConfig
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class ValdeRioDataType(
    private val ext: ValdeRioExtension,
) : DataTypeImpl("karoo-valderio", "valderio") {

    private val glance = GlanceRemoteViews()
    private class ViewState(
        val w: WeatherResponse?,
        val r: Bitmap?,
        val fa: String?,
        val h: Float,
        val c: ConnectionState,
        val p: Boolean,
        val f: Boolean,
        val hasLoc: Boolean,
        )
    @OptIn(ExperimentalCoroutinesApi::class)
    override fun startView(context: Context, config: ViewConfig, emitter: ViewEmitter) {
        // A fresh id per view instance, so cancellation removes only this view's size
        // registration.
        val instanceId = UUID.randomUUID().toString()
        ext.registerViewSize(instanceId, config.viewSize)
        Log.i("ValdeRio", "viewSize: ${config.viewSize.first.toInt()}x${config.viewSize.second.toInt()}, largest: ${ext.currentViewSize?.first}x${ext.currentViewSize?.second}")

        // Sent once per view on its own job, separately from the render loop.
        val configJob = CoroutineScope(Dispatchers.IO).launch {
            emitter.onNext(UpdateGraphicConfig(showHeader = true))
        }

        // Blink signal, toggled every second
        val blinkFlow = flow {
            var blink = true
            while (true) {
                emit(blink)
                delay(1000)
                blink = !blink
            }
        }

        // The three data flows are grouped into one Triple, keeping the outer combine at six
        // sources, which delivers them as an untyped array.
        val weatherAndRadar = combine(
            ext.weatherFlow,
            ext.radarBitmapFlow,
            ext.forcedAlertFlow,
        ) { weather, radarBitmap, forcedAlert ->
            Triple(weather, radarBitmap, forcedAlert)
        }

        val viewJob = CoroutineScope(Dispatchers.Main).launch {
            // Nothing renders until every source flow has emitted at least once.
            combine(
                weatherAndRadar,
                ext.headingFlow,
                ext.connectionStateFlow,
                ext.pausedFlow,
                ext.fetchingFlow,
                ext.hasLocationFlow,
            ) { values ->
                @Suppress("UNCHECKED_CAST")
                val (weather, radarBitmap, forcedAlert) = values[0] as Triple<WeatherResponse?, Bitmap?, String?>
                // The array indices follow the order the flows are listed in the combine above;
                // reordering either breaks the casts.
                ViewState(
                    weather,
                    radarBitmap,
                    forcedAlert,
                    values[1] as Float,
                    values[2] as ConnectionState,
                    values[3] as Boolean,
                    values[4] as Boolean,
                    values[5] as Boolean,
                )
            }.flatMapLatest { state ->
                val conditionalBlinkFlow = combine(blinkFlow, ext.fetchingFlow) { blink, fetching ->
                    blink && fetching
                }
                val paymentType = state.w?.paymentType
                val isExpired = state.w?.subscriptionActive == true
                // No weather yet or a null payment type counts as free, so the nag can run before
                // the first fetch.
                val isFreeUser = paymentType == null || paymentType == 0
                val shouldShowAnnoy = isFreeUser
                val nagDuration = 5000L
                val nagInterval = 300000L

                // Free users see the nag for nagDuration once every nagInterval
                val annoyFlow = flow {
                    while (true) {
                        if (shouldShowAnnoy) {
                            emit(true)
                            delay(nagDuration)
                            emit(false)
                            // 300000 - 5000 = 295000 ms hidden, giving one 300000 ms cycle.
                            delay(nagInterval - nagDuration)
                        } else {
                            emit(false)
                            delay(nagInterval)
                        }
                    }
                }

                // Blink is only true while a fetch is running, toggling every 1000 ms.
                combine(conditionalBlinkFlow, annoyFlow) { blink, annoy ->
                    blink to annoy
                }.map { ui ->
                    state to ui
                }
            }.collect { (state, ui) ->
                val paymentType = state.w?.paymentType
                val isExpired = state.w?.subscriptionActive == true
                val isFreeUser = paymentType == null || paymentType == 0
                val result = glance.compose(context, DpSize.Unspecified) {
                    // Default settings are used until the extension has loaded its own.
                    val settings = ext.currentSettings ?: ValdeRioSettings()
                    ValdeRioView(
                        state.w,
                        state.r,
                        state.h,
                        settings,
                        config.viewSize,
                        state.c,
                        state.p,
                        ui.first,
                        ui.second,
                        ext.secondsUntilNextFetch(),
                        ext.secondsSinceLastFetch(),
                        ext.deviceDataFlow.value,
                        ext.currentViewSize,
                        state.f,
                        state.hasLoc,
                        isFreeUser && isExpired,
                        ext.tempUnitsFlow.value,
                        ext.paymentTypeFlow.value ?: 0,
                        state.fa,
                    )
                }
                emitter.updateView(result.remoteViews)
            }
        }

        // Stops both jobs and removes this instance's registered size when the view is closed.
        emitter.setCancellable {
            configJob.cancel()
            viewJob.cancel()
            ext.unregisterViewSize(instanceId)
        }
    }
}
