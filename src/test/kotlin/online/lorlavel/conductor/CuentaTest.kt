package online.lorlavel.conductor

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.biometrics.BiometricPrompt
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.exifinterface.media.ExifInterface
import java.io.File
import online.lorlavel.conductor.datos.Sesion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBiometricPrompt

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp")
class CuentaTest : Escenario() {

    @Test fun pideElCodigoRechazaUnoMaloEntraYSale() {
        conductor("aprobado")
        abrir()
        ui.onNodeWithText("Celular (WhatsApp)").performTextInput("3001234567")
        ui.onNodeWithText("Enviar código por WhatsApp").performClick()
        esperar("Cambiar número o reenviar código")
        ui.onNodeWithText("Cambiar número o reenviar código").performClick()
        ui.onNodeWithText("Enviar código por WhatsApp").performClick()
        esperar("Código de 6 dígitos")
        val codigo = servidor.whatsapp.getValue("3001234567")
        ui.onNodeWithText("Código de 6 dígitos").performTextInput(if (codigo == "111111") "222222" else "111111")
        ui.onNodeWithText("Entrar").performClick()
        esperar("El código no es correcto.")
        ui.onNodeWithText("Ya estoy registrado").assertExists()
        ui.onNodeWithText("Código de 6 dígitos").performTextClearance()
        ui.onNodeWithText("Código de 6 dígitos").performTextInput(codigo)
        ui.onNodeWithText("Entrar").performClick()
        esperar("Conectarme")
        ui.onNodeWithText("Ana Pérez").assertExists()

        ui.onNodeWithText("Salir").performClick()
        esperar("Ya estoy registrado")
        assertFalse(Sesion.hayToken)
        app.close()
        abrir()
        esperar("Enviar código por WhatsApp")
        assertEquals(null, ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test fun registraAlConductorConLosDatosEscritos() {
        abrir()
        ui.onNodeWithText("Soy nuevo conductor").performClick()
        ui.onNodeWithText("Nombre completo").performTextInput("Luis Gómez")
        ui.onNodeWithText("Cédula").performTextInput("71222333")
        ui.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[2].performClick()
        ui.onNodeWithText("Placa del vehículo").performScrollTo().performTextInput("xyz98e")
        ui.onNodeWithText("Marca").performScrollTo().performTextInput("Honda")
        ui.onNodeWithText("Modelo").performScrollTo().performTextInput("CB 190")
        ui.onNodeWithText("Color").performScrollTo().performTextInput("Rojo")
        ui.onNodeWithText("Celular (WhatsApp)").performScrollTo().performTextInput("3109998877")
        ui.onNodeWithText("Enviar código por WhatsApp").performScrollTo().performClick()
        esperar("Código de 6 dígitos")
        ui.onNodeWithText("Código de 6 dígitos").performScrollTo().performTextInput(servidor.whatsapp.getValue("3109998877"))
        ui.onNodeWithText("Crear mi cuenta").performScrollTo().performClick()
        esperar("Hola, Luis Gómez")
        val datos = servidor.conductores.single().datos
        assertEquals("XYZ98E", datos.getString("placa"))
        assertEquals("moto", datos.getString("tipo"))
        assertEquals("71222333", datos.getString("cedula"))
    }

    @Test fun subeLasCincoFotosYLaCuentaQuedaActiva() {
        abrir(conductor("pendiente"))
        esperar("Tomar foto")
        repeat(5) { i ->
            ui.onAllNodesWithText("Tomar foto")[0].performScrollTo().performClick()
            ui.waitForIdle()
            app.onActivity { a ->
                val pedido = shadowOf(a).nextStartedActivityForResult
                assertEquals(i == 0, pedido.intent.getBooleanExtra("android.intent.extra.USE_FRONT_CAMERA", false))
                @Suppress("DEPRECATION") val uri = pedido.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
                a.contentResolver.openOutputStream(uri)!!.use { it.write(fotoGirada(a.cacheDir)) }
                shadowOf(a).receiveResult(pedido.intent, Activity.RESULT_OK, Intent())
            }
            ui.waitUntil(10_000) { ui.onAllNodesWithText("Tomar foto").fetchSemanticsNodes().size == 4 - i }
        }
        esperar("Conectarme")
        assertEquals("aprobado", servidor.conductores.single().estado)
        val selfie = servidor.conductores.single().documentos.getValue("selfie")
        val medidas = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(selfie, 0, selfie.size, medidas)
        // 2400 × 1200 turned a quarter by its EXIF tag, then brought to 1600 px on the long side.
        assertEquals(800 to 1600, medidas.outWidth to medidas.outHeight)
        assertEquals("image/jpeg", medidas.outMimeType)
    }

    /** What a camera writes: a JPEG lying on its side with EXIF orientation "rotate 90". */
    private fun fotoGirada(dir: File): ByteArray {
        val f = File(dir, "camara.jpg")
        f.outputStream().use { Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(f).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}") }.saveAttributes()
        return f.readBytes()
    }

    @Test fun elDesbloqueoFallidoMuestraSuErrorYDesbloquearPideOtraVez() {
        Sesion.token = conductor("aprobado")
        abrir()
        ui.waitUntil(5_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        val primero = ShadowBiometricPrompt.getCurrentPrompt()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelaste el desbloqueo")
        esperar("Cancelaste el desbloqueo")
        ui.onNodeWithText("Desbloquear").performClick()
        ui.waitUntil(5_000) { ShadowBiometricPrompt.getCurrentPrompt().let { it != null && it !== primero } }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        esperar("Conectarme")
        app.recreate()
        esperar("Conectarme")
        ui.onNodeWithText("Desbloquear").assertDoesNotExist()
    }

    @Test fun cargandoMuestraElErrorYReintentar() {
        val token = conductor("aprobado")
        fallar("/api/app/perfil", veces = 1)
        abrir(token)
        esperar("Error 500")
        ui.onNodeWithText("Reintentar").performClick()
        esperar("Conectarme")
    }

    @Test fun suspendidoMuestraSuPantallaYCerrarSesionVuelveAEntrada() {
        abrir(conductor("suspendido"))
        esperar("Cuenta suspendida")
        ui.onNodeWithText("Cerrar sesión").performClick()
        esperar("Ya estoy registrado")
        assertFalse(Sesion.hayToken)
    }

    @Test fun unPerfilQueResponde401CierraLaSesion() {
        abrir(conductor("pendiente"))
        esperar("Actualizar estado")
        servidor.revocar("3001234567")
        ui.onNodeWithText("Actualizar estado").performScrollTo().performClick()
        esperar("Ya estoy registrado")
        assertTrue(!Sesion.hayToken)
    }
}
