/*
 * Puts the app behind a biometric unlock, then draws one Compose screen chosen from shared live
 * state and the view model's current screen. MainActivity owns the unlocked flag, keeps it across
 * recreation, and calls vm.arrancar only after unlock succeeds or when there is no session token.
 * Raiz reads the Estado flows, and an incoming request, then an active service, then a pending
 * rating take priority over vm.pantalla. Its effects show and consume notices, refresh the balance
 * and log out when the session is invalidated.
 */
package online.lorlavel.conductor

import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.fragment.app.FragmentActivity
import online.lorlavel.conductor.datos.Estado
import online.lorlavel.conductor.datos.Sesion
import online.lorlavel.conductor.ui.AppVm
import online.lorlavel.conductor.ui.AyudaPantalla
import online.lorlavel.conductor.ui.BilleteraPantalla
import online.lorlavel.conductor.ui.BloqueadoPantalla
import online.lorlavel.conductor.ui.CalificarPantalla
import online.lorlavel.conductor.ui.CargandoPantalla
import online.lorlavel.conductor.ui.DocumentosPantalla
import online.lorlavel.conductor.ui.EntradaPantalla
import online.lorlavel.conductor.ui.HistorialPantalla
import online.lorlavel.conductor.ui.InicioPantalla
import online.lorlavel.conductor.ui.Pantalla
import online.lorlavel.conductor.ui.RecargaPantalla
import online.lorlavel.conductor.ui.ServicioPantalla
import online.lorlavel.conductor.ui.SolicitudPantalla
import online.lorlavel.conductor.ui.SuspendidoPantalla
import online.lorlavel.conductor.ui.TemaLorlaVel
import online.lorlavel.conductor.util.Biometria

class MainActivity : FragmentActivity() {
    private val vm: AppVm by viewModels()
    /**
     * Because this is Compose state, setting it inside the biometric callback recomposes Raiz
     * without calling setContent again.
     */
    private var desbloqueado by mutableStateOf(false)
    private var errorBiometria by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sin sesión no hay nada que guardar: se entra de una.
        if (savedInstanceState == null && !Sesion.hayToken) desbloqueado = true
        // Tras recrear la actividad se conserva el desbloqueo ya concedido.
        desbloqueado = desbloqueado || (savedInstanceState?.getBoolean("desbloqueado") == true)
        // pedirDesbloqueo is passed down as the retry action that the lock screen calls.
        setContent { TemaLorlaVel { Raiz(vm, desbloqueado, errorBiometria) { pedirDesbloqueo() } } }

        // If there is a token and no saved unlock, startup waits until alAcertar runs arrancar.
        if (desbloqueado) vm.arrancar() else pedirDesbloqueo()
    }

    override fun onResume() {
        super.onResume()
        // Al volver a primer plano se busca una versión nueva.
        if (desbloqueado && Sesion.hayToken) vm.buscarActualizacion()
    }

    private fun pedirDesbloqueo() {
        // The navigation state is set to Bloqueado before the prompt, so the view model also
        // reflects the lock while the prompt is open.
        vm.ir(Pantalla.Bloqueado)
        Biometria.pedir(
            actividad = this,
            alAcertar = {
                desbloqueado = true
                errorBiometria = null
                vm.arrancar()
            },
            alFallar = { errorBiometria = it },
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The key must match the one read in onCreate, or the unlock is lost on rotation.
        outState.putBoolean("desbloqueado", desbloqueado)
    }
}

@Composable
private fun Raiz(vm: AppVm, desbloqueado: Boolean, mensaje: String?, reintentar: () -> Unit) {
    val ctx = LocalContext.current
    val solicitud by Estado.solicitud.collectAsState()
    val servicio by Estado.servicio.collectAsState()
    val porCalificar by Estado.porCalificar.collectAsState()
    val aviso by Estado.aviso.collectAsState()
    val expulsado by Estado.sesionInvalida.collectAsState()

    // Muestra el aviso pendiente como Toast y lo consume.
    LaunchedEffect(aviso) {
        val texto = aviso
        if (texto != null) {
            Toast.makeText(ctx, texto, Toast.LENGTH_LONG).show()
            // Resetting the notice to null restarts the effect with a null key, which does
            // nothing, so each notice is shown once.
            Estado.aviso.value = null
        }
    }

    // Al cambiar el servicio activo refrescamos el saldo.
    LaunchedEffect(servicio?.servicioId, servicio?.estado) {
        // The effect is keyed on both id and status, so it runs again when either changes,
        // including when the service becomes null.
        if (desbloqueado) vm.actualizarSaldo()
    }

    // Sesión invalidada: cerrar sesión.
    LaunchedEffect(expulsado) {
        // The effect runs on every change of the flag, and a false value does nothing.
        if (expulsado) vm.cerrarSesion()
    }

    // Botón "atrás": las pantallas secundarias (Ayuda, Historial, Billetera) vuelven a Inicio
    // en vez de salirse de la app.
    val respaldarEnSecundaria = desbloqueado && (vm.pantalla == Pantalla.Ayuda || vm.pantalla == Pantalla.Historial || vm.pantalla == Pantalla.Billetera)
    // When disabled, the back button keeps its default behaviour and leaves the activity.
    BackHandler(enabled = respaldarEnSecundaria) { vm.ir(Pantalla.Inicio) }

    // Bloqueada: solo se muestra la pantalla de bloqueo.
    if (!desbloqueado) {
        BloqueadoPantalla(reintentar, mensaje)
        return
    }

    // Pantallas "en vivo" van por encima del estado de navegación.
    when {
        // Closing the request clears it and opens Recarga, so the next branch falls through to the
        // navigation screen.
        solicitud != null -> SolicitudPantalla(solicitud!!) {
            Estado.solicitud.value = null
            vm.ir(Pantalla.Recarga)
        }
        servicio != null -> ServicioPantalla(servicio!!)
        // The pair's first and second values are passed positionally to the rating screen.
        porCalificar != null -> CalificarPantalla(porCalificar!!.first, porCalificar!!.second)
        else -> when (vm.pantalla) {
            Pantalla.Cargando -> CargandoPantalla(vm)
            // This branch is reached when the app is already unlocked but the navigation has not
            // moved past Bloqueado.
            Pantalla.Bloqueado -> BloqueadoPantalla(reintentar, mensaje)
            Pantalla.Entrada -> EntradaPantalla(vm)
            Pantalla.Documentos -> DocumentosPantalla(vm)
            Pantalla.Suspendido -> SuspendidoPantalla(vm)
            Pantalla.Inicio -> InicioPantalla(vm)
            Pantalla.Historial -> HistorialPantalla(vm)
            Pantalla.Ayuda -> AyudaPantalla(vm)
            Pantalla.Recarga -> RecargaPantalla(vm)
            Pantalla.Billetera -> BilleteraPantalla(vm)
        }
    }
}
