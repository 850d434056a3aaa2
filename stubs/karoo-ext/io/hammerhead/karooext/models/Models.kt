// Stand-in for karoo-ext's models (the library is not served by any registry here): the events, their
// params and the view types that this project names, serializable as it sends and decodes them.
package io.hammerhead.karooext.models

import kotlinx.serialization.Serializable

@Serializable
sealed class KarooEventParams

@Serializable
data class OnLocationChanged(val lat: Double, val lng: Double, val orientation: Double? = null) {
    @Serializable
    data object Params : KarooEventParams()
}

@Serializable
sealed class RideState {
    @Serializable
    data object Idle : RideState()

    @Serializable
    data object Recording : RideState()

    @Serializable
    data object Paused : RideState()

    @Serializable
    data object Params : KarooEventParams()
}

@Serializable
data class DataPoint(val dataTypeId: String, val singleValue: Double? = null)

/**
 * This stub's StreamState has only Streaming and Idle, unlike the library's, which also has
 * Searching and NotAvailable.
 */
@Serializable
sealed class StreamState {
    @Serializable
    data class Streaming(val dataPoint: DataPoint) : StreamState()

    @Serializable
    data object Idle : StreamState()
}

@Serializable
data class OnStreamState(val state: StreamState) {
    @Serializable
    data class StartStreaming(val dataTypeId: String) : KarooEventParams()
}

@Serializable
data class UserProfile(val preferredUnit: PreferredUnit) {
    @Serializable
    data class PreferredUnit(val distance: UnitType, val temperature: UnitType) {
        enum class UnitType { METRIC, IMPERIAL }
    }

    @Serializable
    data object Params : KarooEventParams()
}

@Serializable
sealed class HttpResponseState {
    @Serializable
    class Complete(val statusCode: Int, val body: ByteArray? = null, val error: String? = null) : HttpResponseState()
}

@Serializable
data class OnHttpResponse(val state: HttpResponseState) {
    @Serializable
    class MakeHttpRequest(
        val method: String,
        val url: String,
        val headers: Map<String, String> = emptyMap(),
        val body: ByteArray? = null,
        val waitForConnection: Boolean = true,
    ) : KarooEventParams()
}

@Serializable
data class UpdateGraphicConfig(val showHeader: Boolean = false)

data class ViewConfig(val viewSize: Pair<Int, Int>)

enum class HardwareType { KAROO }

class DataType {
    companion object {
        fun dataTypeId(extension: String, typeId: String) = "TYPE_EXT::$extension::$typeId"
    }
}
