/*
 * Compose screens for states outside the main flow: rating a finished trip, the service history,
 * phone settings help, a suspended account, a lock screen and a startup loading state. Most
 * screens take an AppVm, read its state (historial, ocupado, error) and go back through
 * vm.ir(Pantalla.Inicio). The rating screen uses the shared objects instead: it sends through
 * Conexion and clears Estado.porCalificar. BloqueadoPantalla takes only a callback and a message,
 * so it needs no view model. Shared pieces such as Titulo, Tarjeta, BotonPrincipal,
 * BotonSecundario and MensajeError come from the same package.
 */
package online.lorlavel.conductor.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.lorlavel.conductor.datos.Conexion
import online.lorlavel.conductor.datos.Estado
import online.lorlavel.conductor.util.Sistema

@Composable
fun CalificarPantalla(servicioId: Int, pasajero: String) {
    // Zero means no star chosen yet, and valid ratings run from 1 to 5. remember keeps the value
    // across recompositions, but it starts again at 0 when the screen re-enters composition.
    var estrellas by remember { mutableStateOf(0) }
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.Start,
    ) {
        Titulo("Viaje finalizado")
        Text("¿Cómo fue tu viaje con $pasajero?", fontSize = 18.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            (1..5).forEach { n ->
                val lleno = n <= estrellas
                Text(
                    text = if (lleno) "★" else "☆",
                    color = if (lleno) amarillo else Color.Gray,
                    fontSize = 52.sp,
                    modifier = Modifier
                        .clickable { estrellas = n }
                        .padding(horizontal = 6.dp, vertical = 8.dp),
                )
            }
        }
        // Disabled while estrellas is 0, so a rating of zero is never sent.
        BotonPrincipal(
            "Enviar calificación",
            habilitado = estrellas > 0,
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
        ) {
            // The lambda only sends the "calificar" message with the service id and the star
            // count. It changes no local or shared state itself.
            Conexion.enviar(
                "calificar",
                "servicioId" to servicioId,
                "estrellas" to estrellas,
            )
        }
        // Skips the rating by nulling Estado.porCalificar, with nothing sent through Conexion.
        BotonSecundario(
            "Omitir",
            modifier = Modifier.fillMaxWidth(),
        ) { Estado.porCalificar.value = null }
    }
}

@Composable
fun BarraVolver(alVolver: () -> Unit) {
    // clickable comes before padding, so the vertical padding is part of the touch target and the
    // whole row, not just the text, triggers alVolver.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = alVolver)
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("←  Volver al inicio", fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun HistorialPantalla(vm: AppVm) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        BarraVolver { vm.ir(Pantalla.Inicio) }
        Titulo("Historial")
        // Reading vm.historial into a local once lets the compiler smart-cast h to non-null in the
        // later branches.
        val h = vm.historial
        // Branch order matters. A null list while vm.ocupado shows a spinner, a null list when
        // idle shows vm.error or a fallback text, an empty list shows a notice, and only a
        // non-empty list is drawn.
        when {
            h == null && vm.ocupado -> CircularProgressIndicator()
            h == null -> MensajeError(vm.error ?: "No se pudo cargar")
            h.isEmpty() -> Text("Aún no tienes servicios.")
            else -> LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(h) {
                    Tarjeta {
                        val tipoTxt = if (it.tipo == "delivery") "Delivery" else "Pasaje"
                        Text(
                            "$tipoTxt  •  ${it.fecha?.take(10).orEmpty()}",
                            fontWeight = FontWeight.Bold,
                        )
                        Text("Pasajero: ${it.pasajero} ⭐ ${it.pasajeroRating}")
                        Text("Viaje: ${dinero(it.costoViaje)}")
                        // Every delivery shows the shipping line, even at a cost of 0. Other types
                        // show it only when costoDelivery is above zero.
                        if (it.costoDelivery > 0 || it.tipo == "delivery") {
                            Text("Envío: ${dinero(it.costoDelivery)}")
                        }
                    }
                }
            }
        }
        BotonSecundario("Volver", modifier = Modifier.fillMaxWidth()) { vm.ir(Pantalla.Inicio) }
    }
}

@Composable
fun AyudaPantalla(vm: AppVm) {
    // The Android context is passed to every Sistema call on this screen.
    val ctx = LocalContext.current
    // Holds the text for the result of the last tap on the manufacturer-settings button. While it
    // is null, no text is shown.
    var mensaje by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        BarraVolver { vm.ir(Pantalla.Inicio) }
        // Only this inner column scrolls, and weight(1f) makes it fill the space below
        // BarraVolver, so the back bar stays fixed at the top.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
        Titulo("Ajustes")
        Text("Para recibir servicios con la pantalla apagada", fontWeight = FontWeight.Bold)
        Text(
            "Muchos teléfonos (Xiaomi, Samsung, Huawei, OPPO, Vivo) cierran las apps " +
                "en segundo plano para ahorrar batería. Si no haces estos ajustes puedes " +
                "dejar de recibir servicios sin darte cuenta.",
        )
        Tarjeta {
            Text("1. Sin restricción de batería", fontWeight = FontWeight.Bold)
            // The battery check runs during composition, so the label shows the state as of the
            // last recomposition.
            Text(if (Sistema.sinOptimizacionDeBateria(ctx)) "✅ Ya está activado." else "⬜ Pendiente.")
            BotonPrincipal("Permitir uso sin restricciones", modifier = Modifier.fillMaxWidth()) {
                Sistema.pedirExcluirBateria(ctx)
            }
        }
        Tarjeta {
            Text("2. Inicio automático / apps protegidas", fontWeight = FontWeight.Bold)
            Text(
                "Abre los ajustes de tu marca y activa Sí Voy en la lista " +
                    "(inicio automático, ejecución en segundo plano o \"apps protegidas\")."
            )
            BotonSecundario("Abrir ajustes de mi teléfono", modifier = Modifier.fillMaxWidth()) {
                // abrirAjustesDelFabricante returns a name when it opened a brand-specific screen,
                // or null otherwise. Null leads to generic manual directions.
                mensaje = when (val nombre = Sistema.abrirAjustesDelFabricante(ctx)) {
                    null -> "Tu marca no tiene una pantalla especial: busca Ajustes → Batería → Sí Voy → Sin restricciones."
                    else -> "Se abrieron los ajustes de $nombre."
                }
            }
            mensaje?.let { Text(it, fontSize = 13.sp) }
        }
        Tarjeta {
            Text("3. Mantener la app activa", fontWeight = FontWeight.Bold)
            Text("• No forces el cierre desde \"Aplicaciones recientes\".")
            Text("• Mantén el botón \"Ponerme en línea\" pulsado hasta que se active.")
            Text("• Si ves la notificación fija de \"Servicio activo\", estás protegido.")
        }
        BotonSecundario("Volver", modifier = Modifier.fillMaxWidth()) { vm.ir(Pantalla.Inicio) }
        }
    }
}

@Composable
fun SuspendidoPantalla(vm: AppVm) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.Start,
    ) {
        Titulo("Cuenta suspendida")
        Text("Tu cuenta está suspendida y no puedes recibir servicios. Comunícate con soporte de Sí Voy.")
        // Only calls vm.cargarPerfil. This screen does not navigate, so leaving it depends on how
        // the view model reacts to the reloaded profile.
        BotonSecundario("Actualizar estado", modifier = Modifier.fillMaxWidth()) { vm.cargarPerfil() }
        BotonSecundario("Cerrar sesión", modifier = Modifier.fillMaxWidth()) { vm.cerrarSesion() }
    }
}

@Composable
fun BloqueadoPantalla(alDesbloquear: () -> Unit, mensaje: String?) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.Start,
    ) {
        Titulo("Sí Voy")
        Text("Entra con tu rostro, huella o el PIN de tu teléfono.")
        MensajeError(mensaje)
        BotonPrincipal("Desbloquear", modifier = Modifier.fillMaxWidth().height(54.dp), alPulsar = alDesbloquear)
    }
}

@Composable
fun CargandoPantalla(vm: AppVm) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null vm.error means loading is still under way. Once an error exists, the spinner is
        // replaced by the message and a retry that calls vm.arrancar again.
        if (vm.error == null) {
            CircularProgressIndicator()
        } else {
            MensajeError(vm.error)
            BotonPrincipal("Reintentar") { vm.arrancar() }
        }
    }
}
