/*
 * Holds the app's Compose-observable screen and session state and drives it from server calls for
 * login, registration, document upload, profile, history and app updates. Most actions run through
 * lanzar, which launches in viewModelScope, toggles ocupado and turns failures into the error
 * text. cargarPerfil is the hub: login, registration and uploads end in it, and it picks the
 * screen from the profile's estado and copies vehicle type and balance into the shared Estado.
 * cerrarSesion undoes all of this and returns to the entry screen.
 */
package online.lorlavel.conductor.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.launch
import online.lorlavel.conductor.datos.Api
import online.lorlavel.conductor.datos.ApiError
import online.lorlavel.conductor.datos.Conexion
import online.lorlavel.conductor.datos.Estado
import online.lorlavel.conductor.datos.ItemHistorial
import online.lorlavel.conductor.datos.Perfil
import online.lorlavel.conductor.datos.Sesion
import online.lorlavel.conductor.util.Actualizador
import online.lorlavel.conductor.util.Fotos

/**
 * Estado central de la app.
 */
class AppVm : ViewModel() {
    var pantalla by mutableStateOf<Pantalla>(Pantalla.Cargando)
    var perfil by mutableStateOf<Perfil?>(null)
    /**
     * True while a lanzar block runs; each block sets it on start and clears it in finally.
     */
    var ocupado by mutableStateOf(false)
    /**
     * Message from the last failed lanzar block; cleared when a new block starts or on ir.
     */
    var error by mutableStateOf<String?>(null)
    var codigoEnviado by mutableStateOf(false)
    /**
     * null means not loaded yet; filled only by cargarHistorial.
     */
    var historial by mutableStateOf<List<ItemHistorial>?>(null)

    /** Dirección del instalador de la versión nueva, si la hay. */
    var actualizacion by mutableStateOf<String?>(null)
    /** null = sin descargar · >= 0 = progreso · -1 = falló. */
    var progresoActualizacion by mutableStateOf<Int?>(null)

    /** Arranque: ¿hay sesión guardada? */
    fun arrancar() {
        // Without a saved token it goes straight to Entrada and skips both the profile load and
        // the update check.
        if (!Sesion.hayToken) { pantalla = Pantalla.Entrada; return }
        cargarPerfil()
        buscarActualizacion()
    }

    /**
     * Busca una versión más nueva del instalador, comparando por número de versión.
     */
    fun buscarActualizacion() {
        viewModelScope.launch {
            // Any failure of Api.version yields null and the check ends silently.
            val (codigo, url) = runCatching { Api.version() }.getOrNull() ?: return@launch
            // Only a code above 16 with a non-null url offers the update.
            if (codigo > 16 && url != null) actualizacion = url
        }
    }

    /** Descarga el instalador e instala. Pide el permiso de instalar solo si hace falta. */
    fun actualizarAhora(ctx: Context) {
        val url = actualizacion ?: return
        // Blocks a second start while a download runs; null (not started) or -1 (failed) allow a
        // new attempt.
        if (progresoActualizacion != null && progresoActualizacion != -1) return
        // Without install permission it only asks for it; the user must call again after granting
        // it.
        if (!Actualizador.puedeInstalar(ctx)) { Actualizador.pedirPermiso(ctx); return }
        progresoActualizacion = 0
        viewModelScope.launch {
            try {
                // The progress callback writes straight into progresoActualizacion.
                val archivo = Actualizador.descargar(ctx, url) { progresoActualizacion = it }
                Actualizador.instalar(ctx, archivo)
                progresoActualizacion = null
            } catch (e: Exception) {
                // Any download or install failure ends as -1, which the guard above treats as
                // retryable.
                progresoActualizacion = -1
            }
        }
    }

    fun pedirCodigo(celular: String) {
        lanzar {
            Api.pedirCodigo(celular)
            codigoEnviado = true
        }
    }

    fun entrar(celular: String, codigo: String) {
        lanzar {
            // The token is stored before cargarPerfil runs.
            Sesion.token = Api.login(celular, codigo)
            codigoEnviado = false
            cargarPerfil()
        }
    }

    fun registrar(datos: Map<String, String>) {
        lanzar {
            Sesion.token = Api.registro(datos)
            codigoEnviado = false
            cargarPerfil()
        }
    }

    fun subirFoto(ctx: Context, tipo: String, original: File) {
        lanzar {
            val lista = Fotos.prepararParaSubir(original)
            // finally deletes both the prepared and the original file whether the upload succeeds
            // or fails; cargarPerfil is reached only after a successful upload.
            try {
                Api.subirDocumento(tipo, lista)
            } finally {
                lista.delete()
                original.delete()
            }
            cargarPerfil()
        }
    }

    /** Refresco silencioso del saldo. */
    fun actualizarSaldo() {
        viewModelScope.launch {
            // Failures are ignored and ocupado and error stay untouched, unlike calls made through
            // lanzar.
            runCatching { Api.perfil() }.getOrNull()?.let { Estado.saldo.value = it.saldo }
        }
    }

    /** Historial de servicios. */
    fun cargarHistorial() {
        lanzar { historial = Api.historial() }
    }

    fun ir(p: Pantalla) {
        // Clearing error keeps a message from one screen from showing on the next.
        error = null
        pantalla = p
    }

    /** Cierra la sesión y vuelve a la pantalla de entrada. */
    fun cerrarSesion() {
        // Stops the connection and resets the shared Estado values so nothing from the old session
        // remains.
        Conexion.quiereConectado = false
        Conexion.detener()
        Sesion.cerrar()
        Estado.solicitud.value = null
        Estado.servicio.value = null
        Estado.sesionInvalida.value = false
        perfil = null
        historial = null
        codigoEnviado = false
        pantalla = Pantalla.Entrada
    }

    /** Carga el perfil y elige la pantalla según su estado; un 401 cierra la sesión. */
    fun cargarPerfil() {
        // A 401 logs out; other failures switch to Cargando only when no profile was loaded
        // before, so a screen already shown stays on a failed refresh.
        lanzar(alFallar = { e -> if (e.codigo == 401) cerrarSesion() else if (perfil == null) pantalla = Pantalla.Cargando }) {
            val p = Api.perfil()
            perfil = p
            // tipo de vehículo según el backend
            Estado.tipoVehiculo.value = p.tipo
            Estado.saldo.value = p.saldo
            // Example: estado "aprobado" while on Recarga keeps Recarga, while from Cargando it
            // goes to Inicio; any estado other than aprobado or suspendido goes to Documentos.
            pantalla = when (p.estado) {
                "aprobado" -> if (pantalla == Pantalla.Historial || pantalla == Pantalla.Ayuda
                    || pantalla == Pantalla.Recarga || pantalla == Pantalla.Billetera) pantalla else Pantalla.Inicio
                "suspendido" -> Pantalla.Suspendido
                else -> Pantalla.Documentos
            }
        }
    }

    /**
     * Runs bloque in viewModelScope with the busy flag set; alFallar receives only ApiError
     * failures.
     */
    private fun lanzar(alFallar: (ApiError) -> Unit = {}, bloque: suspend () -> Unit) {
        viewModelScope.launch {
            ocupado = true
            error = null
            try {
                bloque()
            } catch (e: ApiError) {
                error = e.message
                alFallar(e)
            } catch (e: Exception) {
                // Non-API errors without a message get the fallback text.
                error = e.message ?: "Algo salió mal"
            } finally {
                ocupado = false
            }
        }
    }
}
