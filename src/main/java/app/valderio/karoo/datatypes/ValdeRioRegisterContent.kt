/*
 * Returns Column content with the label, the code and an optional QR image. Unlike the other
 * register variants, it takes both font sizes ready-made as labelSp and codeSp, so the caller
 * picks the scaling. Colours follow isLightMode: the label is grey (0xFF555555 light, 0xFFAAAAAA
 * dark), and the code is black in light mode and white in dark mode. Only the QR size is converted
 * here, from pixels to dp.
 */
package app.valderio.karoo.datatypes

import android.graphics.Bitmap

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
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

// ── "Register" label + registration code + optional QR code

internal fun ValdeRioRegisterContent(
    isLightMode: Boolean,
    labelSp: TextUnit,
    regCode: String,
    codeSp: TextUnit,
    qrBitmap: Bitmap?,
    qrSize: Int,
    density: Float,
): @Composable ColumnScope.() -> Unit = {
    Text(text = "Register", style = TextStyle(color = ColorProvider(if (isLightMode) Color(0xFF555555) else Color(0xFFAAAAAA)), fontSize = labelSp, fontWeight = FontWeight.Normal, textAlign = TextAlign.Center))
    Text(text = regCode, style = TextStyle(color = ColorProvider(if (isLightMode) Color.Black else Color.White), fontSize = codeSp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center))
    if (qrBitmap != null) {
        // Shown only when a bitmap exists; for example, 160 px at density 2 becomes 80 dp, so the
        // image keeps its native pixel size.
        Image(provider = BitmapImageProvider(qrBitmap), contentDescription = "Registration QR code", modifier = GlanceModifier.size((qrSize / density).dp))
    }
}
