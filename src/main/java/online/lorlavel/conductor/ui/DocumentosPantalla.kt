package online.lorlavel.conductor.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import online.lorlavel.conductor.util.Fotos
import online.lorlavel.conductor.util.TomarFoto
import java.io.File

// Tipo de documento, nombre visible y ayuda para cada foto que se pide.
private val DOCUMENTOS = listOf(
    Triple("selfie", "Selfie", "Una foto de tu cara, bien iluminada."),
    Triple("vehiculo", "Foto del vehículo", "Que se vea la placa."),
    Triple("matricula", "Matrícula del vehículo", "Tarjeta de propiedad o licencia de tránsito."),
    Triple("licencia", "Licencia de conducción", "Por el lado de la foto."),
    Triple("soat", "SOAT", "Vigente.")
)

@Composable
fun DocumentosPantalla(vm: AppVm) {
    val contexto = LocalContext.current
    val perfil = vm.perfil

    // Qué documento se está fotografiando y dónde quedó guardada la foto. Se
    // guardan para que sobrevivan si Android mata la app mientras la cámara
    // está abierta.
    var tipoPendiente by rememberSaveable { mutableStateOf<String?>(null) }
    var rutaPendiente by rememberSaveable { mutableStateOf<String?>(null) }
    // TomarFoto recibe si el documento pendiente es la selfie. Lo pregunta al abrir la cámara:
    // tomar() registra el tipo justo antes, sin esperar a que la pantalla se vuelva a componer.
    val contrato = remember { TomarFoto { tipoPendiente == "selfie" } }
    val lanzador = rememberLauncherForActivityResult(contrato) { ok ->
        val tipo = tipoPendiente
        val ruta = rutaPendiente
        // Subimos solo si la cámara devolvió foto y hay un destino registrado.
        if (ok && tipo != null && ruta != null) {
            vm.subirFoto(contexto, tipo, File(ruta))
        }
        // Cleared whether or not a photo came back, so a cancelled capture leaves no destination
        // behind and a later result with nothing registered uploads nothing.
        tipoPendiente = null
        rutaPendiente = null
    }

    // Sin perfil cargado se dan todos los documentos por faltantes.
    val faltan = perfil?.faltan ?: DOCUMENTOS.map { it.first }

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // With no profile loaded this reads just "Hola, ".
        Titulo("Hola, ${perfil?.nombre.orEmpty()}")
        if (faltan.isEmpty()) {
            Tarjeta { Text("Tu cuenta ya está activa. Toca Volver para recibir solicitudes.") }
        } else {
            Text("Para activar tu cuenta sube estas fotos tomadas con la cámara:")
        }

        // Cards follow the order of DOCUMENTOS; a type in faltan that is not listed here gets no
        // card but still counts toward the "not active" text.
        DOCUMENTOS.forEach { (tipo, titulo, ayuda) ->
            val falta = tipo in faltan
            Tarjeta {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text((if (falta) "⬜ " else "✅ ") + titulo, style = MaterialTheme.typography.titleSmall)
                        Text(ayuda, style = MaterialTheme.typography.bodySmall)
                    }
                    if (falta) {
                        BotonPrincipal("Tomar foto", habilitado = !vm.ocupado) {
                            tomar(contexto, lanzador, { t -> tipoPendiente = t }, { r -> rutaPendiente = r }, tipo)
                        }
                    } else {
                        // Ya está: permite volver a tomarla.
                        BotonSecundario("Repetir", Modifier, alPulsar = {
                            if (!vm.ocupado) {
                                tomar(contexto, lanzador, { t -> tipoPendiente = t }, { r -> rutaPendiente = r }, tipo)
                            }
                        })
                    }
                }
            }
        }

        if (vm.ocupado) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.padding(4.dp)); Text("Subiendo…")
        }
        MensajeError(vm.error)

        BotonSecundario("Actualizar estado", Modifier.fillMaxWidth()) { vm.cargarPerfil() }
        BotonSecundario("Cerrar sesión", Modifier.fillMaxWidth()) { vm.cerrarSesion() }
    }
}

/**
 * Creates the destination file for this document type, records type and path as pending, then
 * opens the camera on that file.
 */
private fun tomar(
    contexto: Context,
    lanzador: ManagedActivityResultLauncher<Uri, Boolean>,
    registrarTipo: (String) -> Unit,
    registrarRuta: (String) -> Unit,
    tipo: String
) {
    val archivo = Fotos.nuevoArchivo(contexto, tipo)
    // Registramos el destino antes de abrir la cámara, para que el resultado
    // sepa qué subir.
    registrarTipo(tipo)
    // Kept as a path string so it fits in the saved state above.
    registrarRuta(archivo.path)
    // The camera writes the photo into archivo through this Uri; the result only reports success.
    lanzador.launch(Fotos.uri(contexto, archivo))
}
