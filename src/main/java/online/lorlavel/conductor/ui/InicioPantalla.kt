/*
 * Draws the driver's home screen from the shared Estado flows and the AppVm: an optional update
 * banner, a header with a status dot, name, status text and coin balance, a map of the driver's
 * position, and the action buttons. Connecting goes through conectar, which clears the error and
 * launches the permission request. Only the launcher's callback starts TrabajoService and sets the
 * local servicioIniciado flag. Disconnecting stops the service and then clears that flag. The dot
 * and the status text combine this flag with the conectado and wsActivo flows.
 */
package online.lorlavel.conductor.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.lorlavel.conductor.datos.Estado
import online.lorlavel.conductor.servicio.TrabajoService

/** Pantalla principal: estado de conexión, mapa y botones de acción. */
@Composable
fun InicioPantalla(vm: AppVm) {
    val ctx = LocalContext.current
    val conectado by Estado.conectado.collectAsState()
    val wsActivo by Estado.wsActivo.collectAsState()
    val posicion by Estado.posicion.collectAsState()
    val tipoVehiculo by Estado.tipoVehiculo.collectAsState()
    val saldo by Estado.saldo.collectAsState()
    val rumbo by Estado.rumbo.collectAsState()
    // Seeded from wsActivo only when first remembered, so later changes to wsActivo do not update
    // it. After that, only the permission callback and the disconnect callbacks change it.
    var servicioIniciado by remember { mutableStateOf(wsActivo) }

    // Runs when the user answers the permission dialog. Either fine or coarse location is enough.
    // A key missing from the result counts as denied, because null == true is false.
    val permisos = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        val okUbic = res[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            res[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // A denial stores the message that MensajeError shows below and leaves without starting
        // the service, so the button still reads "Conectarme".
        if (!okUbic) {
            vm.error = "Necesitamos tu ubicación para enviarte servicios cercanos."
            return@rememberLauncherForActivityResult
        }
        // Las notificaciones son opcionales: no bloquear por ellas.
        TrabajoService.iniciar(ctx)
        // Setting the flag switches the button to "Desconectarme" and turns the dot yellow until
        // conectado becomes true.
        servicioIniciado = true
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Aviso de actualización
        if (vm.actualizacion != null) {
            // prog is null before any download, -1 after a failed one, and any other value is
            // shown as a percentage, e.g. 40 gives "… 40 %".
            val prog = vm.progresoActualizacion
            Row(Modifier.fillMaxWidth().background(amarillo).padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(
                    when {
                        prog == -1 -> "No se pudo descargar. Revisa tu internet e inténtalo de nuevo."
                        prog != null -> "Descargando la nueva versión… $prog %"
                        else -> "Hay una versión nueva de Sí Voy."
                    },
                    modifier = Modifier.weight(1f),
                )
                // The button shows only when no download is running, so after a failure (-1) it
                // offers a retry, and it stays hidden while a download is in progress.
                if (prog == null || prog == -1) {
                    BotonSecundario("Actualizar") { vm.actualizarAhora(ctx) }
                }
            }
        }

        // Cabecera
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // conectado is checked first, so the dot is green whenever the flow reports a
            // connection, even if the local flag is false. It is yellow while the service is
            // started but not yet connected, and gray otherwise.
            Box(
                Modifier.size(14.dp).clip(CircleShape).background(
                    when {
                        conectado -> verde
                        servicioIniciado -> amarillo
                        else -> Color.Gray
                    }
                ),
            )
            Column(Modifier.weight(1f)) {
                // Shows an empty name while perfil is null.
                Text(vm.perfil?.nombre ?: "", style = MaterialTheme.typography.titleMedium)
                Text(
                    when {
                        conectado -> "Conectado: recibiendo servicios"
                        // This order splits the started state in two: socket not active gives the
                        // server message, and socket active without conectado gives the plain
                        // "Conectando…".
                        servicioIniciado && !wsActivo -> "Conectando con el servidor…"
                        servicioIniciado -> "Conectando…"
                        else -> "Desconectado"
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Billetera: ", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Monedas(saldo, tamano = 15.sp)
                }
            }
            // Ayuda
            Box(
                Modifier.size(44.dp).clip(CircleShape).background(Color.White)
                    .clickable { vm.ir(Pantalla.Ayuda) },
                contentAlignment = Alignment.Center,
            ) { Text("⚙️", fontSize = 22.sp) }
        }

        // Mapa
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            MapaOsm(
                modifier = Modifier.fillMaxSize(),
                posicion = posicion,
                tipoVehiculo = tipoVehiculo,
                rotacion = rumbo,
            )
        }

        // Acciones
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            MensajeError(vm.error)
            BotonSecundario("Mi billetera · comprar monedas", Modifier.fillMaxWidth().height(48.dp)) { vm.ir(Pantalla.Billetera) }
            // The choice of button follows the local flag, not conectado, so "Desconectarme"
            // appears as soon as the service is started.
            if (servicioIniciado) {
                BotonSecundario("Desconectarme", Modifier.fillMaxWidth().height(54.dp), esPeligroso = true) {
                    desconectar(ctx) { servicioIniciado = false }
                }
            } else {
                BotonPrincipal("Conectarme", Modifier.fillMaxWidth().height(54.dp)) { conectar(vm, permisos) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                BotonSecundario("Historial", Modifier.weight(1f)) { vm.cargarHistorial(); vm.ir(Pantalla.Historial) }
                // Stops the service and clears the flag before the session is closed.
                BotonSecundario("Salir", Modifier.weight(1f)) {
                    desconectar(ctx) { servicioIniciado = false }
                    vm.cerrarSesion()
                }
            }
        }
    }
}

/**
 * Clears any earlier error first, so an old denial message disappears on a new attempt. It then
 * builds the list of permissions to ask for.
 */
private fun conectar(
    vm: AppVm,
    permisos: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    vm.error = null
    val lista = mutableListOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )
    // POST_NOTIFICATIONS is a runtime permission only from API 33. The callback never checks its
    // result, so refusing it does not block connecting.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        lista += Manifest.permission.POST_NOTIFICATIONS
    }
    permisos.launch(lista.toTypedArray())
}

/**
 * Stops the service first and then runs alTerminar, which resets the caller's UI flag.
 */
private fun desconectar(ctx: Context, alTerminar: () -> Unit) {
    TrabajoService.detener(ctx)
    alTerminar()
}
