/*
 * Returns the content of a Glance Column as a lambda, so nothing is drawn until a Column runs it.
 * The lambda stacks a label, the bold registration code and, only when a bitmap is given, the QR
 * image. In light mode the label is grey 0xFF555555 and the code is black; otherwise they are
 * 0xFFAAAAAA and white. The label is 9% and the code 15% of viewHeightPx divided by density, so a
 * 200 px view at density 2 gives 9 sp and 15 sp.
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

internal fun ValdeRioAnnoyRegisterContent(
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
        // qrSize is in pixels, and dividing by density turns it into dp: a 120 px bitmap at
        // density 2 is shown at 60 dp, so one bitmap pixel maps to one screen pixel.
        Image(provider = BitmapImageProvider(qrBitmap), contentDescription = "Registration QR code", modifier = GlanceModifier.size((qrSize / density).dp))
    }
}
