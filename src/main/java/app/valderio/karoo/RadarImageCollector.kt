package app.valderio.karoo

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import app.valderio.karoo.api.WeatherResponse
import app.valderio.karoo.api.ValdeRioClient
import kotlinx.coroutines.flow.FlowCollector
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * This Flow Collector implementation:
 *  - builds the URL from the radarPath of the emitted [WeatherResponse]
 *  - returns if the radarPath is null or equal to [ValdeRioExtension.lastRadarPath]
 *  - stores the last radarPath in [ValdeRioExtension.lastRadarPath]
 *  - fetches the corresponding image using [ValdeRioClient.fetchBytes]
 *  - decodes it and copies it into a mutable ARGB_8888 [Bitmap]
 *  - draws the current system time on the [Bitmap]
 *  - emits the [Bitmap] to the `_radarBitmapFlow` flow
 */
internal class RadarImageCollector(
    private val extension: ValdeRioExtension,
) : FlowCollector<WeatherResponse?> {

    override suspend fun emit(value: WeatherResponse?) {
        // A response without a radarPath leaves the current bitmap untouched.
        val radarPath = value?.radarPath ?: return

        // Skip if the path hasn't changed
        if (radarPath == extension.lastRadarPath)
            return

        // The path is recorded before fetching, so a failed fetch or decode for it is not retried
        // until the path changes.
        extension.lastRadarPath = radarPath

        val url = "https://bucket.example/$radarPath"

        Log.i(ValdeRioExtension.TAG, "Fetching radar image: $url")

        val bytes = extension.client.fetchBytes(extension.karooSystem, url)

        if (bytes == null) {
            Log.w(ValdeRioExtension.TAG, "Radar image fetch failed (null bytes)")
            return
        }

        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

        if (bitmap == null) {
            Log.w(ValdeRioExtension.TAG, "Radar image decode failed (${bytes.size} bytes)")
            return
        }

        Log.i(ValdeRioExtension.TAG, "Radar image loaded: ${bitmap.width}x${bitmap.height}")

        // Draw the current system time on the bitmap
        val timeStamp       = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        // Copying yields a mutable bitmap that Canvas can draw on. The stamp shows the device's
        // time at load, formatted in its locale.
        val bitmapWithStamp = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas          = Canvas(bitmapWithStamp)
        // The text scales with the image width: a 400 px wide image gives 40 px text.
        val textSize        = bitmap.width * 0.1f

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color      = Color.BLACK
            this.textSize   = textSize
            typeface   = Typeface.DEFAULT_BOLD
            // A white halo of 15% of the text size (6 px at 40 px) keeps the black text visible
            // over dark pixels.
            setShadowLayer(textSize * 0.15f, 0f, 0f, Color.WHITE)
            textAlign  = Paint.Align.CENTER
        }

        // The text is centred horizontally, with its baseline at 1.3 × textSize, for example 52 px
        // for 40 px text.
        canvas.drawText(timeStamp, bitmap.width / 2f, textSize + 0.3f * textSize, paint)

        extension._radarBitmapFlow.value = bitmapWithStamp
    }
}
