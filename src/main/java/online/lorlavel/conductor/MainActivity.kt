package online.lorlavel.conductor

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import online.lorlavel.conductor.datos.Sesion
import online.lorlavel.conductor.ui.AppVm
import online.lorlavel.conductor.ui.Pantalla
import online.lorlavel.conductor.ui.TemaLorlaVel
import online.lorlavel.conductor.util.Biometria

class MainActivity : FragmentActivity() {
    private val vm: AppVm by viewModels()
    /**
     * Compose state, so Raiz redraws when unlocking or an error changes.
     */
    private var desbloqueado by mutableStateOf(false)
    private var errorBiometria by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sin sesión no hay nada que guardar: se entra de una.
        if (savedInstanceState == null && !Sesion.hayToken) desbloqueado = true
        // Tras recrear la actividad se conserva el desbloqueo ya concedido.
        desbloqueado = desbloqueado || (savedInstanceState?.getBoolean("desbloqueado") == true)
        setContent { TemaLorlaVel { Raiz(vm, desbloqueado, errorBiometria) { pedirDesbloqueo() } } }

        // vm.arrancar runs only once unlocked.
        if (desbloqueado) vm.arrancar() else pedirDesbloqueo()
    }

    override fun onResume() {
        super.onResume()
        // Al volver a primer plano se busca una versión nueva.
        if (desbloqueado && Sesion.hayToken) vm.buscarActualizacion()
    }

    private fun pedirDesbloqueo() {
        // The locked screen goes up before prompting, and a failure leaves it there with the error
        // shown for a retry.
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
        // The key must match the one read in onCreate; otherwise recreating the activity would ask
        // for biometrics again.
        outState.putBoolean("desbloqueado", desbloqueado)
    }
}
