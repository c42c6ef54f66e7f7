/*
 * Defines the app's light Material 3 colour scheme and a few composables that wrap screens and
 * draw titles, cards, buttons and error text. TemaLorlaVel installs the scheme and a full-screen
 * background, so the other composables are meant to be called inside it. The card and button
 * helpers pass the shared colour values directly instead of reading them from the theme.
 */
package online.lorlavel.conductor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val amarillo = Color(0xFFFFD60A)
val negro = Color(0xFF121212)
val rojo = Color(0xFFC62828)
val verde = Color(0xFF2E7D32)
val Gris = Color(0xFFF4F4F1)

/**
 * Only these eight colour roles are overridden; every other role keeps the lightColorScheme
 * default.
 */
private val colores = lightColorScheme(
    primary = amarillo,
    onPrimary = negro,
    secondary = negro,
    onSecondary = Color.White,
    background = Gris,
    surface = Color.White,
    onSurface = negro,
    error = rojo,
)

@Composable
fun TemaLorlaVel(contenido: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colores) {
        // Fills the whole screen with the Gris background so that content placed directly inside
        // sits on that grey.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            contenido()
        }
    }
}

@Composable
fun Titulo(texto: String) {
    Text(
        text = texto,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
fun Tarjeta(
    modifier: Modifier = Modifier,
    contenido: @Composable () -> Unit,
) {
    // The caller's modifier is extended with fillMaxWidth, so cards stretch across their parent
    // unless an earlier size modifier in that chain fixes the width.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        // Children get 16dp of inner padding and an 8dp gap between each other.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            contenido()
        }
    }
}

// Fondo amarillo con texto negro
@Composable
fun BotonPrincipal(
    texto: String,
    modifier: Modifier = Modifier,
    habilitado: Boolean = true,
    alPulsar: () -> Unit,
) {
    Button(
        onClick = alPulsar,
        modifier = modifier,
        enabled = habilitado,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = amarillo,
            contentColor = negro,
        ),
    ) {
        Text(text = texto, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

// Botón con borde; texto blanco, rojo o negro según los indicadores
@Composable
fun BotonSecundario(
    texto: String,
    modifier: Modifier = Modifier,
    esPeligroso: Boolean = false,
    sobreFondoOscuro: Boolean = false,
    alPulsar: () -> Unit,
) {
    OutlinedButton(
        onClick = alPulsar,
        modifier = modifier,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = if (sobreFondoOscuro) Color.White else if (esPeligroso) rojo else negro,
        ),
    ) {
        Text(text = texto, fontWeight = FontWeight.SemiBold)
    }
}

// Solo se muestra si hay mensaje
@Composable
fun MensajeError(mensaje: String?) {
    // A null message emits nothing and leaves no gap, while any non-null value, even a blank one,
    // still takes a padded full-width row.
    if (mensaje != null) {
        Text(
            text = mensaje,
            color = rojo,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
        )
    }
}
