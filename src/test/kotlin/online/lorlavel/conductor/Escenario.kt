package online.lorlavel.conductor

import android.content.pm.ProviderInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import online.lorlavel.conductor.datos.Api
import online.lorlavel.conductor.datos.Conexion
import online.lorlavel.conductor.datos.Estado
import online.lorlavel.conductor.datos.Sesion
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.Servidor

/** The app against the backend replacement; the singletons start each test afresh. */
abstract class Escenario {
    @get:Rule(order = 0) val servidor = Servidor()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    lateinit var app: ActivityScenario<MainActivity>

    @Before fun limpiar() {
        Conexion.quiereConectado = false
        Conexion.detener()
        Estado.solicitud.value = null; Estado.servicio.value = null; Estado.porCalificar.value = null
        Estado.aviso.value = null; Estado.sesionInvalida.value = false; Estado.posicion.value = null
        Estado.chat.value = emptyList(); Estado.saldo.value = 0
        Robolectric.buildContentProvider(FileProvider::class.java).create(ProviderInfo().apply {
            authority = "online.lorlavel.conductor.fileprovider"; grantUriPermissions = true
        })
    }

    /** Starts MainActivity; with a session it unlocks it as the biometric prompt would. */
    fun abrir(token: String? = null) {
        token?.let { Sesion.token = it }
        app = ActivityScenario.launch(MainActivity::class.java)
        if (token != null) desbloquear()
    }

    fun desbloquear() {
        ui.waitUntil(5_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    }

    /** A driver registered through the app's own Api, in the given state; returns its token. */
    fun conductor(estado: String, celular: String = "3001234567", nombre: String = "Ana Pérez"): String {
        val token = runBlocking {
            Api.pedirCodigo(celular)
            Api.registro(mapOf("celular" to celular, "codigo" to servidor.whatsapp.getValue(celular), "nombre" to nombre,
                "cedula" to "1020304050", "tipo" to "taxi", "placa" to "ABC123", "marca" to "Kia", "modelo" to "Picanto",
                "color" to "Blanco"))
        }
        servidor.conductores.last().apply { this.estado = estado; if (estado != "pendiente") faltan.clear() }
        return token
    }

    fun esperar(texto: String, parte: Boolean = false) =
        ui.waitUntil(10_000) { ui.onAllNodesWithText(texto, parte).fetchSemanticsNodes().isNotEmpty() }
}
