/*
 * Draws a gold coin icon on a Compose canvas and shows it beside a formatted coin amount.
 * IconoMoneda derives every radius, stroke width, offset and text size from the canvas's smaller
 * side, so the coin keeps its proportions at any size. Monedas sizes the icon and the gap from its
 * text size, so icon and label scale together in one vertically centered row.
 */
package online.lorlavel.conductor.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** Moneda dibujada a mano: dorada, con ribete y una S impresa. */
@Composable
fun IconoMoneda(tamano: Dp = 20.dp, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(tamano)) {
        // Using the smaller side keeps the circle inside a non-square canvas; a 40×30 px canvas
        // gives radio 15.
        val radio = size.minDimension / 2f
        val centro = Offset(size.width / 2f, size.height / 2f)
        // Cuerpo con degradado dorado
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color(0xFFFFF6B0), amarillo, Color(0xFFE0A800)),
                center = Offset(size.width * 0.38f, size.height * 0.34f),
                radius = radio * 1.5f
            ),
            radius = radio,
            center = centro
        )
        // Ribete oscuro
        drawCircle(
            color = negro,
            radius = radio - size.minDimension * 0.045f,
            center = centro,
            style = Stroke(width = size.minDimension * 0.09f)
        )
        // Brillo
        drawCircle(
            color = Color(0x55FFFFFF),
            radius = radio * 0.62f,
            center = Offset(centro.x - radio * 0.08f, centro.y - radio * 0.08f),
            style = Stroke(width = size.minDimension * 0.03f)
        )
        // Letra S
        val paint = Paint().apply {
            isAntiAlias = true
            color = negro.toArgb()
            // The letter is 62% of the smaller side, so a 40 px coin gets 24.8 px text.
            textSize = size.minDimension * 0.62f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // drawText places the baseline at y, so moving it down by 0.34 of the text size brings the
        // glyph's middle near the center.
        drawContext.canvas.nativeCanvas.drawText("S", centro.x, centro.y + paint.textSize * 0.34f, paint)
    }
}

/** Ícono de moneda + "N monedas" lado a lado. */
@Composable
fun Monedas(
    cantidad: Int,
    tamano: TextUnit = 16.sp,
    color: Color = Color.Unspecified,
    peso: FontWeight = FontWeight.Bold,
    plural: Boolean = true,
    prefijo: String = ""
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The sp number is reused as dp, so 16.sp gives an 18.4.dp icon whatever the user's font
        // scale.
        IconoMoneda(tamano = tamano.value.dp * 1.15f)
        Spacer(Modifier.width(tamano.value.dp * 0.3f))
        // Colombian Spanish groups thousands with dots, so 12345 becomes "12.345".
        val cantTxt = String.format(Locale("es", "CO"), "%,d", cantidad)
        // Only exactly 1 takes the singular, so 0 reads "0 monedas"; plural false drops the word.
        val palabra = if (plural) if (cantidad == 1) " moneda" else " monedas" else ""
        // No space follows prefijo, so callers include any separator themselves.
        Text("$prefijo$cantTxt$palabra", color = color, fontSize = tamano, fontWeight = peso)
    }
}
