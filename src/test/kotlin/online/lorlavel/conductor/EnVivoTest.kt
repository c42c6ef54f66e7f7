package online.lorlavel.conductor

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import online.lorlavel.conductor.datos.Estado
import online.lorlavel.conductor.datos.Punto
import online.lorlavel.conductor.servicio.TrabajoService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.Servidor
import stubs.ShadowLocationServices

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowLocationServices::class], instrumentedPackages = ["com.google.android.gms.location"])
class EnVivoTest : Escenario() {
    private val parque = Servidor.Lugar(6.2442, -75.5812, "Parque Berrío")
    private val estadio = Servidor.Lugar(6.2518, -75.5636, "Estadio")
    private val notificaciones get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
    private fun yo() = synchronized(servidor) { servidor.conductores.single() }

    @Test fun conectarmeCompartePosicionYDesconectarmeDetieneElServicio() {
        enLinea()
        ui.onNodeWithText("Ana Pérez").assertExists()
        ui.onNodeWithText("50 monedas").assertExists()
        assertTrue(yo().conectado)
        assertEquals(1, shadowOf(trabajo.get()).lastForegroundNotificationId)
        assertTrue(shadowOf(trabajo.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE)!!.endsWith(" · Conectado"))

        gps(6.2442, -75.5712)
        ui.waitUntil(10_000) { yo().posicion != null }
        assertEquals(Punto(6.2442, -75.5712), Estado.posicion.value)
        ui.waitUntil(5_000) { posicionEnElMapa() == GeoPoint(6.2442, -75.5712) }
        servidor.solicitar("Marta", parque, estadio)
        esperar("Recogida a 1.1 km de ti")
        ui.onNodeWithText("Rechazar").performClick()

        ui.onNodeWithText("Desconectarme").performClick()
        assertEquals(TrabajoService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService.component!!.className)
        trabajo.destroy()
        ui.waitUntil(10_000) { !yo().conectado }
        esperar("Desconectado")
    }

    private fun posicionEnElMapa(): GeoPoint? =
        vista(MapView::class.java)?.overlays?.filterIsInstance<Marker>()?.firstOrNull { it.title == "Tú" }?.position

    @Test fun unaSolicitudAvisaCuentaAtrasYSeVaAlRechazarOAlVencer() {
        enLinea()
        servidor.solicitar("Marta", parque, estadio)
        esperar("🚕 Nuevo servicio")
        ui.onNodeWithText("30 s").assertExists()
        ui.onNodeWithText("📍 Parque Berrío").assertExists()
        val alerta = notificaciones.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "🚕 Nuevo servicio" }
        assertEquals("Marta", alerta.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        ui.onNodeWithText("Rechazar").performClick()
        esperar("Conectado: recibiendo servicios")
        ui.waitUntil(5_000) { notificaciones.allNotifications.size == 1 }

        servidor.solicitar("Pedro", parque, estadio, expiraEnS = 1)
        esperar("Pedro")
        esperar("Conectado: recibiendo servicios")
    }

    // A tall screen; with a dialog on screen it would freeze Robolectric (its issue 8460).
    @Config(qualifiers = "w400dp-h900dp")
    @Test fun sinMonedasSuficientesOfreceComprarlas() {
        enLinea(saldo = 3)
        servidor.solicitar("Marta", parque, estadio, cobro = 5)
        esperar("Sin monedas suficientes: compra monedas para aceptar servicios")
        ui.onNodeWithText("ACEPTAR").assertDoesNotExist()
        ui.onNodeWithText("Comprar monedas").performClick()
        esperar("Pasarela de pagos")
    }

    // A tall screen; with a dialog on screen it would freeze Robolectric (its issue 8460).
    @Config(qualifiers = "w400dp-h900dp")
    @Test fun llevaUnServicioSinDestinoHastaCalificarAlPasajero() {
        enLinea()
        gps(6.2400, -75.5900)
        servidor.solicitar("Marta", parque, null, unidad = "Torres del Río")
        esperar("🏢 Recoger en la portería de Torres del Río")
        ui.onNodeWithText("ACEPTAR").performClick()
        esperar("Ve hacia el pasajero")
        assertEquals(45, yo().saldo)
        esperar("Gira a la derecha")
        ui.onNodeWithText("Llegas a tu destino", substring = true).assertDoesNotExist()
        ui.onNodeWithText("Ver giros").performClick()
        esperar("Llegas a tu destino", parte = true)

        ui.onNodeWithText("Llegué").performClick()
        esperar("Esperando al pasajero")
        ui.onNodeWithText("Iniciar viaje").assertIsNotEnabled()
        ui.onNode(hasSetTextAction()).performTextInput("ab")
        ui.onNodeWithText("Registrar destino").performClick()
        ui.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Escribe la dirección del destino" }
        ui.onNode(hasSetTextAction()).performTextInput("c 45")
        ui.onNodeWithText("Registrar destino").performClick()
        esperar("🏁 abc 45")
        ui.onNodeWithText("Iniciar viaje").assertIsEnabled().performClick()
        esperar("Viaje en curso")
        ui.onNodeWithText("Finalizar viaje").performClick()
        esperar("¿Cómo fue tu viaje con Marta?")
        ui.onAllNodesWithText("☆")[3].performClick()
        ui.onNodeWithText("Enviar calificación").performClick()
        esperar("Conectado: recibiendo servicios")
        val servicio = servidor.servicios.single()
        assertEquals(4, servicio.estrellas)
        assertEquals("FINALIZADO", servicio.estado)
    }

    @Test fun chateaConElPasajeroYOmiteLaCalificacion() {
        enLinea()
        val id = servidor.solicitar("Marta", parque, estadio)
        esperar("ACEPTAR")
        ui.onNodeWithText("ACEPTAR").performClick()
        esperar("Ve hacia el pasajero")
        servidor.chatDelPasajero(id, "Estoy en la esquina")
        esperar("Chat (1)")
        ui.onNodeWithText("Chat (1)").performClick()
        esperar("Estoy en la esquina")
        ui.onNodeWithText("Chat").assertExists()
        ui.onNode(hasSetTextAction()).performTextInput("Voy en camino")
        ui.onNodeWithText("Enviar").performClick()
        esperar("Voy en camino")
        ui.waitUntil(5_000) { synchronized(servidor) { servidor.servicios.single().chat == listOf("Voy en camino") } }
        ui.onNodeWithText("Chat (1)").assertDoesNotExist()

        ui.onNodeWithText("Viaje").performClick()
        ui.onNodeWithText("Llegué").performClick()
        esperar("Iniciar viaje")
        ui.onNodeWithText("Iniciar viaje").performClick()
        esperar("Finalizar viaje")
        ui.onNodeWithText("Finalizar viaje").performClick()
        esperar("Omitir")
        ui.onNodeWithText("Omitir").performClick()
        esperar("Conectado: recibiendo servicios")
        assertEquals(null, servidor.servicios.single().estrellas)
    }

    @Test fun cancelarPideUnMotivoDeTresLetrasOMas() {
        enLinea()
        servidor.solicitar("Marta", parque, estadio)
        esperar("ACEPTAR")
        ui.onNodeWithText("ACEPTAR").performClick()
        esperar("Cancelar servicio")
        ui.onNodeWithText("Cancelar servicio").performClick()
        val confirmar = ui.onNode(hasText("Cancelar servicio") and hasAnyAncestor(isDialog()))
        confirmar.assertIsNotEnabled()
        ui.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[3].performClick()
        ui.onNode(hasSetTextAction()).performTextInput("no")
        confirmar.assertIsNotEnabled()
        ui.onNode(hasSetTextAction()).performTextInput(" contesta")
        confirmar.assertIsEnabled().performClick()
        esperar("Conectado: recibiendo servicios")
        val servicio = servidor.servicios.single()
        assertEquals("no contesta" to "CANCELADO", servicio.motivo to servicio.estado)
    }

    @Test fun unAvisoDelServidorSeMuestraUnaVezYUnaSesionRevocadaVuelveAEntrada() {
        enLinea()
        servidor.solicitar("Marta", parque, estadio)
        esperar("ACEPTAR")
        synchronized(servidor) { servidor.servicios.single().estado = "ASIGNADO" }
        ui.onNodeWithText("ACEPTAR").performClick()
        ui.waitUntil(5_000) { ShadowToast.shownToastCount() == 1 }
        assertEquals("Ese servicio ya no está disponible.", ShadowToast.getTextOfLatestToast())

        servidor.revocar("3001234567")
        esperar("Ya estoy registrado")
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Config(qualifiers = "w400dp-h900dp")
    @Test fun abrirEnMapsNavegaConGoogleMapsSiEstaYSiNoConGeo() {
        enLinea()
        gps(6.2400, -75.5900)
        servidor.solicitar("Marta", parque, estadio)
        esperar("ACEPTAR")
        ui.onNodeWithText("ACEPTAR").performClick()
        esperar("Abrir en Maps")
        val aplicacion = RuntimeEnvironment.getApplication()
        ui.onNodeWithText("Abrir en Maps").performClick()
        assertEquals("geo:6.2442,-75.5812?q=6.2442,-75.5812", shadowOf(aplicacion).nextStartedActivity.dataString)

        val maps = ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        shadowOf(aplicacion.packageManager).addActivityIfNotPresent(maps)
        shadowOf(aplicacion.packageManager).addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("google.navigation")
        })
        ui.onNodeWithText("Abrir en Maps").performClick()
        val navegacion = shadowOf(aplicacion).nextStartedActivity
        assertEquals("google.navigation:q=6.2442,-75.5812" to maps.packageName, navegacion.dataString to navegacion.`package`)
    }
}
