package online.lorlavel.conductor

import android.content.ClipboardManager
import android.webkit.WebView
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Servidor

@RunWith(RobolectricTestRunner::class)
class BilleteraTest : Escenario() {
    private fun yo() = servidor.conductores.last()

    /** An approved driver with these coins opens the wallet from Inicio. */
    private fun billetera(vararg movimientos: Int) {
        val token = conductor("aprobado")
        movimientos.forEach { yo().mover(if (it > 0) "Compra de monedas" else "Servicio aceptado", it, null) }
        abrir(token)
        esperar("Conectarme")
        ui.onNodeWithText("Mi billetera · comprar monedas").performClick()
        esperar("Tu ID de conductor")
    }

    private fun atras() = app.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test fun muestraSaldoIdYMovimientosCopiaElIdYAtrasVuelveAInicio() {
        billetera(120, -5)
        ui.onNodeWithText("Movimientos").performScrollTo()
        esperar("115 monedas")
        ui.onNodeWithText(yo().codigo.chunked(3).joinToString(" ")).assertExists()
        ui.onNodeWithText("−5 monedas").assertExists()
        ui.onNodeWithText("Quedan 120").assertExists()
        ui.onNodeWithText("Copiar").performScrollTo().performClick()
        esperar("✓ Copiado")
        val portapapeles = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        assertEquals(yo().codigo, portapapeles.primaryClip!!.getItemAt(0).text.toString())
        atras()
        esperar("Conectarme")
    }

    @Test fun unBonoMaloMuestraElErrorYUnoBuenoAcreditaYRecarga() {
        servidor.bonos["BIENVENIDA"] = 30
        billetera()
        ui.onNodeWithText("Canjear un bono").performScrollTo().performClick()
        ui.onNode(hasSetTextAction()).performTextInput("NOEXISTE")
        ui.onNodeWithText("Canjear").performClick()
        esperar("Ese bono no existe o ya fue usado.")
        ui.onNode(hasSetTextAction()).performTextClearance()
        ui.onNode(hasSetTextAction()).performTextInput("bienvenida")
        ui.onNodeWithText("Canjear").performClick()
        esperar("¡Bono canjeado! Recibiste 30 monedas.")
        esperar("+30 monedas")
        assertEquals(30, yo().saldo)
    }

    @Test fun enviaMonedasDentroDeLosLimitesAlConductorBuscado() {
        conductor("aprobado", celular = "3157654321", nombre = "Beto Ruiz")
        val beto = yo()
        billetera(100)
        ui.onNodeWithText("Enviar monedas").performScrollTo().performClick()
        ui.onNodeWithText("Código o celular del conductor").performTextInput("573157654321")
        ui.onNodeWithText("Cantidad de monedas").performTextInput("5000")
        ui.onNodeWithText("Continuar").assertIsNotEnabled()
        ui.onNodeWithText("5000").performTextClearance()
        ui.onNodeWithText("Cantidad de monedas").performTextInput("40")
        ui.onNodeWithText("Continuar").assertIsEnabled().performClick()
        esperar("Vas a enviar 40 monedas a Beto Ruiz (ID ${beto.codigo}).")
        ui.onNodeWithText("Enviar").performClick()
        esperar("Enviaste 40 monedas a Beto Ruiz.")
        assertEquals(60 to 40, yo().saldo to beto.saldo)
        esperar("60 monedas")
    }

    @Test fun conLosEnviosApagadosLoAvisaYElServidorLosRechaza() {
        servidor.transferenciasActivas = false
        conductor("aprobado", celular = "3157654321", nombre = "Beto Ruiz")
        billetera(100)
        esperar("Por ahora los envíos de monedas entre conductores están desactivados.")
        ui.onNodeWithText("Enviar monedas").performScrollTo().performClick()
        ui.onNodeWithText("Código o celular del conductor").performTextInput("3157654321")
        ui.onNodeWithText("Cantidad de monedas").performTextInput("40")
        ui.onNodeWithText("Continuar").performClick()
        esperar("Enviar")
        ui.onNodeWithText("Enviar").performClick()
        esperar("Los envíos de monedas están desactivados.")
        assertEquals(100, yo().saldo)
    }

    @Test fun unaCompraSinPagarTerminaEnPagoNoCompletado() {
        billetera()
        ui.onNodeWithText("Comprar monedas").performScrollTo().performClick()
        esperar("Pasarela de pagos")
        atras()
        esperar("Mi billetera")
        ui.onNodeWithText("Comprar monedas").performScrollTo().performClick()
        esperar("Pasarela de pagos")
        ui.onNodeWithText("100 monedas").performScrollTo().performClick()
        ui.onNodeWithText("Comprar 100 monedas").performScrollTo().performClick()
        esperar("Ya pagué")
        val web = vista(WebView::class.java)!!
        val pagina = shadowOf(web).lastLoadedUrl
        assertEquals("${servidor.url}/pago/", pagina.substringBeforeLast('/') + "/")
        // A checkout page whose return address names the app is not the return: the payment goes on.
        ui.runOnUiThread { shadowOf(web).webViewClient.onPageFinished(web, "$pagina?return=https://lorlavel.online/recarga") }
        ui.waitForIdle()
        ui.onNodeWithText("Ya pagué").assertExists()
        ui.runOnUiThread { shadowOf(web).webViewClient.onPageFinished(web, "${servidor.url}/recarga/retorno") }
        esperar("El pago no se completó")
        ui.onNodeWithText("Listo").performClick()
        esperar("Mi billetera")
        assertEquals(0, yo().saldo)
    }

    @Test fun unaCompraPagadaDeOtraCantidadAcreditaLasMonedas() {
        servidor.pagado = { true }
        billetera()
        ui.onNodeWithText("Comprar monedas").performScrollTo().performClick()
        esperar("Pasarela de pagos")
        ui.onNode(hasSetTextAction()).performScrollTo().performTextInput("5")
        ui.onNodeWithText("Comprar 5 monedas").assertIsNotEnabled()
        ui.onNode(hasSetTextAction()).performTextInput("0")
        ui.onNodeWithText("Comprar 50 monedas").performScrollTo().assertIsEnabled().performClick()
        esperar("Ya pagué")
        ui.onNodeWithText("Ya pagué").performClick()
        esperar("¡Compra exitosa!")
        esperar("50 monedas")
        assertEquals(50, yo().saldo)
        ui.onNodeWithText("Listo").performClick()
        esperar("Mi billetera")
    }

    @Test fun elHistorialMuestraElErrorDiceSiEstaVacioYListaLosServicios() {
        val reparar = fallar("/api/app/historial")
        abrir(conductor("aprobado"))
        esperar("Conectarme")
        ui.onNodeWithText("Historial").performClick()
        esperar("Error 500")
        reparar()
        atras()
        ui.onNodeWithText("Historial").performClick()
        esperar("Aún no tienes servicios.")
        atras()
        val id = servidor.solicitar("Marta", Servidor.Lugar(6.2442, -75.5812), Servidor.Lugar(6.2518, -75.5636, "Estadio"))
        servidor.servicios.single { it.id == id }.apply { conductor = yo(); estado = "FINALIZADO" }
        ui.onNodeWithText("Historial").performClick()
        esperar("Pasajero: Marta ⭐ 5.0")
        ui.onNodeWithText("Viaje: ${'$'}8.200").assertExists()
    }
}
