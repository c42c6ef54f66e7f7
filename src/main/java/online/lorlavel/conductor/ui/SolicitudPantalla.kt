/*
 * Shows an incoming ride request to the driver, with a live countdown, the pickup details, the
 * cost in coins and the actions available. The countdown runs on the wall clock from when the
 * request was received. When it reaches zero, the request is cleared from Estado.solicitud, but
 * only if that request is still the current one. Rejecting sends "rechazar" and clears the request
 * straight away. Accepting sends "aceptar" and only marks the screen as sending, so the request
 * stays in Estado until other code replaces it. When sinSaldo is set, accepting is replaced by the
 * alRecargar callback.
 */
package online.lorlavel.conductor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import online.lorlavel.conductor.datos.Conexion
import online.lorlavel.conductor.datos.Estado
import online.lorlavel.conductor.datos.Solicitud

@Composable
fun SolicitudPantalla(s: Solicitud, alRecargar: () -> Unit) {
    // Keyed by servicioId, so a new request starts again from its own expiraEnS. The first value
    // ignores time already spent since recibidaMs; the first tick corrects it. For example, with
    // expiraEnS 30 and 4.5 s elapsed, it shows 30 and then 25 after one second.
    var restante by remember(s.servicioId) { mutableIntStateOf(s.expiraEnS) }
    // Only a request with another servicioId resets this flag, because of the remember key;
    // nothing on this screen sets it back to false.
    var enviando by remember(s.servicioId) { mutableStateOf(false) }

    // A change of servicioId cancels this loop and starts a new one for the new request.
    LaunchedEffect(s.servicioId) {
        while (restante > 0) {
            delay(1000)
            // The value is recomputed from elapsed time rather than decremented, so late delays do
            // not build up. Integer division truncates, and the clamp to 0 ends the loop.
            restante = (s.expiraEnS - ((System.currentTimeMillis() - s.recibidaMs) / 1000).toInt()).coerceAtLeast(0)
        }
        // Al agotarse la cuenta atrás, descartar la solicitud si sigue siendo la misma.
        if (Estado.solicitud.value?.servicioId == s.servicioId) Estado.solicitud.value = null
    }

    Column(Modifier.fillMaxSize().background(negro).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("🚕 Nuevo servicio", color = amarillo, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Text("$restante s", color = Color.White, fontSize = 64.sp, fontWeight = FontWeight.Bold)

        Tarjeta {
            Text(s.pasajero, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // With no distance, the pickup-distance line is left out.
            s.distanciaM?.let {
                // For example, 1500 shows as 1.5 km and 850 as 850 m. format uses the default
                // locale, so the decimal separator may be a comma.
                val txt = if (it >= 1000) "%.1f km".format(it / 1000.0) else "$it m"
                Text("Recogida a $txt de ti", fontSize = 18.sp)
            }
            // Con unidad, la recogida es en la portería y el precio se acuerda con el pasajero.
            if (s.unidad != null) {
                Text("\uD83C\uDFE2 Recoger en la portería de ${s.unidad}", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Text(if (s.sinDestino) "Solo hay la dirección de la unidad: el destino lo indicas al llegar." else "🏁 Destino: ${s.destino.texto ?: "indicado"}")
                Text("💵 El precio lo acuerdas con el pasajero.")
            } else {
                Text("📍 ${s.origen.texto ?: "Ubicación del pasajero"}")
                Text("🏁 ${s.destino.texto ?: "Destino indicado"}")
                Text("💵 Pago: ${s.medioPago}")
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Se descontarán ", color = Color.Gray, fontSize = 13.sp)
                Monedas(s.cobro, tamano = 13.sp, color = Color.Gray)
                Text(" al aceptar${if (s.unidad != null) " (portería)" else ""}.", color = Color.Gray, fontSize = 13.sp)
            }
        }

        // sinSaldo comes from the request itself; it is not worked out here from saldo and cobro.
        if (s.sinSaldo) {
            // Sin saldo: solo rechazar o recargar.
            Tarjeta {
                Text("Sin monedas suficientes: compra monedas para aceptar servicios",
                    color = rojo, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Tienes ", fontSize = 14.sp)
                    Monedas(s.saldo, tamano = 14.sp)
                    Text(" y este servicio cuesta ", fontSize = 14.sp)
                    Monedas(s.cobro, tamano = 14.sp)
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                BotonSecundario("Rechazar", Modifier.weight(1.1f).height(64.dp), esPeligroso = true) {
                    // The request is cleared locally without waiting for any reply to the
                    // rejection.
                    Conexion.enviar("rechazar", "servicioId" to s.servicioId)
                    Estado.solicitud.value = null
                }
                BotonPrincipal("Comprar monedas", Modifier.weight(1.4f).height(64.dp)) { alRecargar() }
            }
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                BotonSecundario("Rechazar", Modifier.weight(1.1f).height(64.dp), esPeligroso = true) {
                    Conexion.enviar("rechazar", "servicioId" to s.servicioId)
                    Estado.solicitud.value = null
                }
                BotonPrincipal(if (enviando) "Asignando…" else "ACEPTAR", Modifier.weight(1.4f).height(64.dp),
                    habilitado = !enviando && restante > 0) {
                    // Setting this first makes the button show "Asignando…" and disables it
                    // against repeat taps.
                    enviando = true
                    Conexion.enviar("aceptar", "servicioId" to s.servicioId)
                }
            }
        }
    }
}
