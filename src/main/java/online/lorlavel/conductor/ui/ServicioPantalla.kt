/*
 * Draws the driver's screen for an active service: a header with passenger, destination and
 * payment, a tab row that switches between the map with navigation and the passenger chat, and
 * action buttons that depend on the service state. Positions, heading, vehicle type and chat
 * messages come from Estado flows collected as Compose state. Every driver action leaves through
 * Conexion.enviar, tagged with the service id. A LaunchedEffect polls Api.ruta every 20 s toward
 * the current target, and Navegacion renders that route using flecha and metros. Cancelling opens
 * DialogoCancelar, which only confirms once a reason of at least 3 characters exists.
 */
package online.lorlavel.conductor.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import online.lorlavel.conductor.datos.Api
import online.lorlavel.conductor.datos.Conexion
import online.lorlavel.conductor.datos.Estado
import online.lorlavel.conductor.datos.MensajeChat
import online.lorlavel.conductor.datos.PasoRuta
import online.lorlavel.conductor.datos.Punto
import online.lorlavel.conductor.datos.RutaApp
import online.lorlavel.conductor.datos.ServicioActivo
import online.lorlavel.conductor.util.Sistema

/**
 * Offered only in the portería dialog (unidad non-null), where it is placed before the common
 * reasons.
 */
private const val MOTIVO_DESTINO = "No acepto el destino"

/** Motivos de cancelación. El último pide escribir el motivo. */
private val MOTIVOS = listOf(
    "El pasajero no aparece",
    "Problema con el vehículo",
    "El pasajero pidió cancelar",
    "Otro motivo",
)

/**
 * Servicio en curso: ir al pasajero, esperarlo, llevarlo, finalizar.
 */
@Composable
fun ServicioPantalla(activo: ServicioActivo) {
    val contexto = LocalContext.current
    val posicion by Estado.posicion.collectAsState()
    val tipoVehiculo by Estado.tipoVehiculo.collectAsState()
    val rumbo by Estado.rumbo.collectAsState()
    val mensajes by Estado.chat.collectAsState()
    // While true, DialogoCancelar is composed on top of the screen; both dialog buttons reset it
    // to false.
    var cancelando by remember { mutableStateOf(false) }
    var textoChat by remember { mutableStateOf("") }
    var textoDestino by remember { mutableStateOf("") }
    // The navigation target follows the state: the pickup point before the trip starts and the
    // trip destination once it is EN_VIAJE. Both the route polling and the Maps button use it.
    val destino: Punto = if (activo.estado == "EN_VIAJE") activo.destino else activo.origen
    var enChat by remember { mutableStateOf(false) }
    var ruta by remember { mutableStateOf<RutaApp?>(null) }
    var errorRuta by remember { mutableStateOf<String?>(null) }
    // Toggles whether Navegacion lists the turns after the current one.
    var conGiros by remember { mutableStateOf(false) }
    val tieneGps = posicion != null

    // Ruta calculada por la Api; se refresca cada 20 s mientras haya GPS.
    LaunchedEffect(activo.estado, tieneGps) {
        // The effect restarts whenever the state or GPS availability changes. Clearing the route
        // first makes Navegacion show "Calculando ruta…" instead of a route to the old target. If
        // GPS is lost, the loop never runs and the route stays empty. The loop also ends once a
        // trip without a known destination is under way.
        ruta = null
        while (tieneGps && !(activo.sinDestino && activo.estado == "EN_VIAJE")) {
            // This reads the flow's current value rather than the captured posicion, because the
            // effect is not restarted on each position change. Each poll therefore starts from the
            // latest fix, and a poll is skipped if the fix is momentarily null.
            Estado.posicion.value?.let { act ->
                try {
                    ruta = Api.ruta(act, destino)
                    errorRuta = null
                } catch (e: Exception) {
                    // Any route already fetched is kept. Navegacion prefers a route over an error,
                    // so the error text only shows when no route has been obtained since the last
                    // restart.
                    errorRuta = e.message
                }
            }
            // The wait also follows a failure, so a failed request is retried 20 s later rather
            // than immediately.
            delay(20_000)
        }
    }

    // Counts the passenger messages already seen. While the chat tab is open, the effect below
    // keeps it equal to the current count.
    var mensajesLeidos by remember { mutableStateOf(0) }
    val mensajesDelPasajero = mensajes.count { !it.propio }

    LaunchedEffect(enChat, mensajesDelPasajero) {
        if (enChat) mensajesLeidos = mensajesDelPasajero
    }

    // Mensajes del pasajero aún no vistos en la pestaña de chat.
    val mensajesSinLeer = (mensajesDelPasajero - mensajesLeidos).coerceAtLeast(0)

    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(negro)
                .padding(16.dp),
        ) {
            // Any state outside the three known ones is shown as its raw string (see titulo).
            Text(titulo(activo.estado), color = amarillo, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(activo.pasajero, color = Color.White, fontSize = 18.sp)
            // A non-null unidad marks a portería service. It also changes the price line, the
            // cancel label and the cancel dialog.
            if (activo.unidad != null) Text("🏢 Portería de ${activo.unidad}", color = Color.White)
            if (activo.sinDestino) {
                Text("🏁 Destino: indícalo al llegar", color = Color.White)
            } else {
                // Falls back to a generic label when the destination has no text.
                Text("🏁 ${activo.destino.texto ?: "Destino indicado por el pasajero"}", color = Color.White)
            }
            Text(
                if (activo.unidad != null) "💵 Precio: lo acuerdas con el pasajero"
                else "💵 Pago: ${activo.medioPago}",
                color = Color.White,
            )
        }

        // El chat va en su propia pestaña, aparte del mapa.
        Row(Modifier.fillMaxWidth().background(Color.White)) {
            Pestana("Viaje", !enChat, Modifier.weight(1f)) { enChat = false }
            Pestana(
                if (mensajesSinLeer > 0) "Chat ($mensajesSinLeer)" else "Chat",
                enChat,
                Modifier.weight(1f),
            ) { enChat = true }
        }

        if (enChat) {
            Chat(
                mensajes = mensajes,
                texto = textoChat,
                alEscribir = { textoChat = it },
                modificador = Modifier.weight(1f).fillMaxWidth().padding(12.dp),
                alEnviar = {
                    val t = textoChat.trim()
                    if (t.isNotEmpty()) {
                        // Whitespace-only input is ignored here, and the Enviar button is disabled
                        // for blank text anyway.
                        Conexion.enviar("chat", "servicioId" to activo.servicioId, "texto" to t)
                        // The message is appended locally as the driver's own (propio), so it
                        // never counts toward the unread badge. The input is cleared only after a
                        // send.
                        Estado.chat.value = Estado.chat.value + MensajeChat(propio = true, texto = t)
                        textoChat = ""
                    }
                },
            )
        } else {
            Box(Modifier.weight(1f).fillMaxWidth()) {
                MapaOsm(
                    modifier = Modifier.fillMaxSize(),
                    posicion = posicion,
                    recogida = if (activo.estado != "EN_VIAJE") activo.origen else null,
                    destino = if (activo.estado == "EN_VIAJE" && !activo.sinDestino) activo.destino else null,
                    ruta = ruta?.puntos,
                    tipoVehiculo = tipoVehiculo,
                    rotacion = rumbo,
                )
            }
            // Navegación y botones debajo del mapa.
            Column(
                Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // En viaje sin destino conocido no hay ruta que mostrar.
                if (!(activo.sinDestino && activo.estado == "EN_VIAJE")) {
                    // The Maps button navigates to destino, which is the pickup point or the trip
                    // destination depending on the state.
                    Navegacion(
                        ruta,
                        errorRuta,
                        conGiros,
                        alAlternarGiros = { conGiros = !conGiros },
                        alAbrirMaps = { Sistema.navegar(contexto, destino.lat, destino.lng) },
                    )
                }

                // Sin destino, el conductor lo registra aquí; hasta entonces no
                // puede iniciar el viaje.
                if (activo.estado == "CONDUCTOR_LLEGO" && activo.sinDestino) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White)
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text("¿A dónde va el pasajero?", fontWeight = FontWeight.Bold)
                        OutlinedTextField(
                            value = textoDestino,
                            onValueChange = { textoDestino = it.take(120) },
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = { Text("Dirección del destino") },
                            singleLine = true,
                        )
                        BotonSecundario("Registrar destino", Modifier.fillMaxWidth()) {
                            val t = textoDestino.trim()
                            // At least 3 characters are required after trimming; shorter input
                            // only raises an Estado.aviso. The field is not cleared after sending.
                            if (t.length >= 3) {
                                Conexion.enviar("destino", "servicioId" to activo.servicioId, "texto" to t)
                            } else {
                                Estado.aviso.value = "Escribe la dirección del destino"
                            }
                        }
                        Text("Debes registrarlo para poder iniciar el viaje. Se le avisa al pasajero.", color = Color.Gray, fontSize = 12.sp)
                    }
                }

                // A state outside these three branches renders no primary action button.
                when (activo.estado) {
                    "ASIGNADO" -> BotonPrincipal("Llegué", Modifier.fillMaxWidth().height(54.dp)) {
                        Conexion.enviar("llegue", "servicioId" to activo.servicioId)
                    }
                    "CONDUCTOR_LLEGO" ->
                        // Sin destino el viaje no se puede iniciar hasta registrarlo.
                        BotonPrincipal(
                            "Iniciar viaje",
                            Modifier.fillMaxWidth().height(54.dp),
                            habilitado = !activo.sinDestino,
                        ) {
                            // This button stays disabled while sinDestino is true, so the
                            // destination must be registered first. Whether sinDestino changes
                            // afterwards depends on the ServicioActivo this screen receives.
                            Conexion.enviar("iniciar", "servicioId" to activo.servicioId)
                        }
                    "EN_VIAJE" -> BotonPrincipal("Finalizar viaje", Modifier.fillMaxWidth().height(54.dp)) {
                        Conexion.enviar("finalizar", "servicioId" to activo.servicioId)
                    }
                }
                // Solo se puede cancelar antes de iniciar el viaje.
                if (activo.estado != "EN_VIAJE") {
                    // A portería driver who is already at pickup sees "Rechazar servicio"; in
                    // every other case the label is "Cancelar servicio". Both open the same
                    // dialog.
                    BotonSecundario(
                        if (activo.unidad != null && activo.estado == "CONDUCTOR_LLEGO")
                            "Rechazar servicio" else "Cancelar servicio",
                        Modifier.fillMaxWidth(),
                        esPeligroso = true,
                    ) { cancelando = true }
                }
            }
        }
    }

    if (cancelando) {
        // The chosen reason is sent with the service id. The dialog is dismissed before sending,
        // so a second tap cannot resend.
        DialogoCancelar(
            esPortero = activo.unidad != null,
            alCerrar = { cancelando = false },
            alConfirmar = { motivo ->
                cancelando = false
                Conexion.enviar("cancelar", "servicioId" to activo.servicioId, "motivo" to motivo)
            },
        )
    }
}

/**
 * Navegación paso a paso: maniobra actual con su distancia, resumen del trayecto
 * y, si se pide, los giros siguientes.
 */
@Composable
private fun Navegacion(
    ruta: RutaApp?,
    error: String?,
    conGiros: Boolean,
    alAlternarGiros: () -> Unit,
    alAbrirMaps: () -> Unit,
) {
    // Shows exactly one of three states: the route, the error with a Maps/Waze fallback, or a
    // loading line.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (ruta != null) {
            // The first step is treated as the current maneuver. With no steps, the panel shows
            // the default arrow and "Sigue la ruta".
            val principal = ruta.pasos.firstOrNull()
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(flecha(principal), fontSize = 30.sp)
                Column(Modifier.weight(1f)) {
                    Text(principal?.instruccion ?: "Sigue la ruta", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // sin distancia no se muestra
                    if (principal != null && principal.distanciaM > 0) {
                        Text("en ${metros(principal.distanciaM)}", color = Color.Gray, fontSize = 13.sp)
                    }
                }
            }
            Text("${ruta.distanciaKm} km · ${ruta.duracionMin} min", fontWeight = FontWeight.SemiBold)
            if (conGiros) {
                // The expanded turn list skips the current maneuver and shows at most the next 12
                // steps.
                ruta.pasos.drop(1).take(12).forEach { p ->
                    Text("${flecha(p)}  ${p.instruccion}", fontSize = 13.sp)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BotonSecundario(
                    if (conGiros) "Ocultar giros" else "Ver giros",
                    Modifier.weight(1f),
                    alPulsar = alAlternarGiros,
                )
                BotonSecundario("Abrir en Maps", Modifier.weight(1f), alPulsar = alAbrirMaps)
            }
        } else if (error != null) {
            // Sin ruta de la app queda abrir Maps o Waze.
            Text("No se pudo calcular la ruta: $error", color = rojo, fontSize = 13.sp)
            BotonSecundario("Abrir en Maps o Waze", Modifier.fillMaxWidth(), alPulsar = alAbrirMaps)
        } else {
            Text("Calculando ruta…", color = Color.Gray)
        }
    }
}

/**
 * Example: 1500 gives "1.5 km" and 999 gives "999 m". The decimal uses the device's default
 * locale, so it may appear as "1,5 km".
 */
private fun metros(m: Int) = if (m >= 1000) "%.1f km".format(m / 1000.0) else "${m} m"

// Flecha de la maniobra del paso.
private fun flecha(p: PasoRuta?): String =
    if (p == null) "⬆️"
    else when {
        // Arrival is checked before direction. U-turns are matched by substring ahead of the
        // left/right checks. "sharp left" and "sharp right" are matched by substring, while plain
        // and "slight" directions must match exactly. Null or unrecognised values fall back to the
        // straight arrow.
        p.maniobra == "arrive" -> "🏁"
        p.sentido?.contains("uturn") == true -> "↩️"
        p.sentido?.contains("sharp left") == true || p.sentido == "left" -> "⬅️"
        p.sentido?.contains("sharp right") == true || p.sentido == "right" -> "➡️"
        p.sentido == "slight left" -> "↖️"
        p.sentido == "slight right" -> "↗️"
        else -> "⬆️"
    }

/** Pestaña con subrayado amarillo cuando está activa. */
@Composable
private fun Pestana(texto: String, activa: Boolean, modificador: Modifier, alPresionar: () -> Unit) {
    // The whole column is clickable, not just the text.
    Column(
        modificador.clickable(onClick = alPresionar).padding(top = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            texto,
            color = if (activa) negro else Color.Gray,
            fontWeight = if (activa) FontWeight.Bold else FontWeight.Normal,
        )
        // The underline keeps its 3 dp height when inactive (it is only made transparent), so
        // switching tabs does not shift the layout.
        Box(
            Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .height(3.dp)
                .background(if (activa) amarillo else Color.Transparent),
        )
    }
}

@Composable
private fun Chat(
    mensajes: List<MensajeChat>,
    texto: String,
    alEscribir: (String) -> Unit,
    modificador: Modifier,
    alEnviar: () -> Unit,
) {
    val lista = rememberLazyListState()
    // Runs on each size change and animates to the newest message. While the list is empty, only
    // the hint item exists and no scroll happens.
    LaunchedEffect(mensajes.size) {
        if (mensajes.isNotEmpty()) lista.animateScrollToItem(mensajes.size - 1)
    }
    Column(modificador, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            state = lista,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (mensajes.isEmpty()) {
                item {
                    Text("Escribe al pasajero por aquí.", color = Color.Gray, fontSize = 12.sp)
                }
            }
            // The driver's own messages align to the end and the passenger's to the start.
            items(mensajes) { m ->
                Text(
                    m.texto,
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = if (m.propio) TextAlign.End else TextAlign.Start,
                )
            }
        }
        // Aviso de privacidad del chat.
        Text(
            "El pasajero no ve tu teléfono ni tú el suyo. Los números y enlaces se ocultan.",
            fontSize = 11.sp,
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                texto,
                alEscribir,
                modifier = Modifier.weight(1f),
                placeholder = { Text("Mensaje") },
                singleLine = true,
            )
            // Disabled for blank text, which matches the trim check in the caller's send handler.
            BotonPrincipal("Enviar", habilitado = texto.isNotBlank(), alPulsar = alEnviar)
        }
    }
}

/**
 * Motivo obligatorio: sin uno de al menos 3 caracteres no se puede confirmar.
 */
@Composable
private fun DialogoCancelar(esPortero: Boolean, alCerrar: () -> Unit, alConfirmar: (String) -> Unit) {
    // No reason is selected at first, so motivoFinal is empty and the confirm button starts
    // disabled.
    var elegido by remember { mutableStateOf<String?>(null) }
    var otro by remember { mutableStateOf("") }
    // En portería se puede rechazar también por el destino.
    val motivos = if (esPortero) listOf(MOTIVO_DESTINO) + MOTIVOS else MOTIVOS
    // Only the last common reason ("Otro motivo") takes the typed text; any other choice sends its
    // own label. Example: choosing it and typing "  no " yields "no", which has length 2, so
    // confirming stays disabled.
    val motivoFinal = when (elegido) {
        MOTIVOS.last() -> otro.trim()
        else -> elegido.orEmpty()
    }
    // The fixed labels all exceed 3 characters, so this check only blocks two cases: no selection,
    // or a typed reason that is too short.
    val puede = motivoFinal.length >= 3

    AlertDialog(
        onDismissRequest = alCerrar,
        title = { Text(if (esPortero) "¿Por qué rechazas el servicio?" else "¿Por qué cancelas?") },
        text = {
            Column {
                motivos.forEach { motivo ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = elegido == motivo, onClick = { elegido = motivo })
                        Text(motivo)
                    }
                }
                // Typed text in otro is kept when another reason is chosen, and it reappears if
                // "Otro motivo" is selected again.
                if (elegido == MOTIVOS.last()) {
                    OutlinedTextField(
                        otro,
                        { otro = it.take(120) },
                        label = { Text("Motivo") },
                        singleLine = true,
                    )
                }
                Text(
                    "Debes elegir un motivo. Tu respuesta queda registrada y la plataforma la revisará. " +
                        "El servicio volverá a buscarle conductor al pasajero.",
                    modifier = Modifier.padding(top = 8.dp),
                    fontSize = 12.sp,
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { alConfirmar(motivoFinal) }, enabled = puede) {
                Text(if (esPortero) "Rechazar" else "Cancelar servicio")
            }
        },
        dismissButton = {
            TextButton(onClick = alCerrar) { Text("Volver") }
        },
    )
}

/**
 * Maps the known state strings to header titles; any other value passes through unchanged.
 */
private fun titulo(estado: String) = when (estado) {
    "ASIGNADO" -> "Ve hacia el pasajero"
    "CONDUCTOR_LLEGO" -> "Esperando al pasajero"
    "EN_VIAJE" -> "Viaje en curso"
    else -> estado
}
