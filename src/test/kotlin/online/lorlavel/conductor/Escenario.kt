package online.lorlavel.conductor

import android.Manifest
import android.content.pm.ProviderInfo
import android.location.Location
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import online.lorlavel.conductor.datos.Api
import online.lorlavel.conductor.datos.Conexion
import online.lorlavel.conductor.datos.Estado
import online.lorlavel.conductor.datos.Sesion
import online.lorlavel.conductor.servicio.TrabajoService
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.Servidor
import stubs.ShadowLocationServices

/** The app against the backend replacement; the singletons start each test afresh. */
abstract class Escenario {
    @get:Rule(order = 0) val servidor = Servidor()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    lateinit var app: ActivityScenario<MainActivity>
    lateinit var trabajo: ServiceController<TrabajoService>

    @Before fun limpiar() {
        // Robolectric empties the main looper between tests: Compose's UI dispatcher may still believe
        // it has a dispatch posted, and would never run again in this sandbox.
        val despachador = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
            AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(despachador, false)
        }
        despachador.dispatch(EmptyCoroutineContext, Runnable {})
        Estado.solicitud.value = null; Estado.servicio.value = null; Estado.porCalificar.value = null
        Estado.aviso.value = null; Estado.sesionInvalida.value = false; Estado.posicion.value = null
        Estado.chat.value = emptyList(); Estado.saldo.value = 0
        Robolectric.buildContentProvider(FileProvider::class.java).create(ProviderInfo().apply {
            authority = "online.lorlavel.conductor.fileprovider"; grantUriPermissions = true
        })
    }

    /** The connection goes before the server: a socket that it closed would open again in the next test, with this token. */
    @After fun cerrar() {
        if (::app.isInitialized) app.close()
        Conexion.quiereConectado = false
        Conexion.detener()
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

    /** The server answers this path with an HTTP error, `veces` times; the function returned undoes it. */
    fun fallar(camino: String, codigo: Int = 500, veces: Int = Int.MAX_VALUE): () -> Unit {
        val real = servidor.web.dispatcher
        var quedan = veces
        servidor.web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == camino && quedan-- > 0) MockResponse().setResponseCode(codigo) else real.dispatch(request)
        }
        return { servidor.web.dispatcher = real }
    }

    /** The first view of this class in the activity's window, depth first. */
    fun <T : View> vista(clase: Class<T>): T? {
        fun buscar(v: View): T? = if (clase.isInstance(v)) clase.cast(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { buscar(g.getChildAt(it)) } }
        var hallada: T? = null
        app.onActivity { hallada = buscar(it.window.decorView) }
        return hallada
    }

    fun esperar(texto: String, parte: Boolean = false) =
        ui.waitUntil(10_000) { ui.onAllNodesWithText(texto, parte).fetchSemanticsNodes().isNotEmpty() }

    /** An approved driver with coins goes online: permissions granted, the service that the app started run as Android would. */
    fun enLinea(saldo: Int = 50) {
        val token = conductor("aprobado")
        servidor.conductores.last().mover("Compra de monedas", saldo, null)
        abrir(token)
        esperar("Conectarme")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        ui.onNodeWithText("Conectarme").performClick()
        val pedido = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        trabajo = Robolectric.buildService(TrabajoService::class.java, pedido).create().startCommand(0, 1)
        esperar("Conectado: recibiendo servicios")
    }

    /** A GPS fix through the fused location stand-in, moving east at 8 m/s. */
    fun gps(lat: Double, lng: Double) = ShadowLocationServices.entregar(Location("gps").apply {
        latitude = lat; longitude = lng; bearing = 90f; speed = 8f
    })
}
