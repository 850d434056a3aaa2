/*
 * Returns Column content for the expired state, drawn only when a Column invokes the lambda. Its
 * layout, colours and scaling match the annoy variant. The label is 9% and the code 15% of the
 * view height, both divided by density: for a 300 px view at density 1.5 that is 18 sp and 30 sp.
 * The label is grey and the code is black in light mode, or white otherwise.
 */
package app.valderio.karoo.datatypes

import android.graphics.Bitmap

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.BitmapImageProvider
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.size
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider

// ── "Register" label + registration code + optional QR code, font sizes scaled to the view height

internal fun ValdeRioExpiredRegisterContent(
    isLightMode: Boolean,
    viewHeightPx: Int,
    density: Float,
    regCode: String,
    qrBitmap: Bitmap?,
    qrSize: Int,
): @Composable ColumnScope.() -> Unit = {
    Text(text = "Register", style = TextStyle(color = ColorProvider(if (isLightMode) Color(0xFF555555) else Color(0xFFAAAAAA)), fontSize = (viewHeightPx * 0.09f / density).sp, fontWeight = FontWeight.Normal, textAlign = TextAlign.Center))
    Text(text = regCode, style = TextStyle(color = ColorProvider(if (isLightMode) Color.Black else Color.White), fontSize = (viewHeightPx * 0.15f / density).sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center))
    if (qrBitmap != null) {
        // qrSize pixels divided by density gives dp; for example, 90 px at density 1.5 becomes 60
        // dp, one bitmap pixel per screen pixel.
        Image(provider = BitmapImageProvider(qrBitmap), contentDescription = "Registration QR code", modifier = GlanceModifier.size((qrSize / density).dp))
    }
}
