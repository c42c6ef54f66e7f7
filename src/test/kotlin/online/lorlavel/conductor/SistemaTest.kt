/*
 * Robolectric scenarios for the system-facing parts of the app, run against Escenario's backend
 * replacement: the update banner, the install-permission, download and installer steps, a failed
 * download, and the Settings screen's battery and manufacturer buttons. Each test registers an
 * approved driver, opens the app with that token and waits for visible text before it acts. It
 * then reads the intents the app started from Robolectric's shadow application.
 */
package online.lorlavel.conductor

import android.content.Intent
import android.os.Build
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SistemaTest : Escenario() {
    private val aplicacion get() = RuntimeEnvironment.getApplication()
    private val banner = "Hay una versión nueva"

    @Test fun unaVersionNuevaSeOfreceAlVolverYUnaIgualNo() {
        abrir(conductor("aprobado"))
        esperar("Conectarme")
        // With the server's default versionCode of 16, no banner shows on the first check.
        ui.onNodeWithText(banner, substring = true).assertDoesNotExist()
        // The version is raised only after the first check. The activity is then taken back
        // through STARTED to RESUMED, so the banner appearing shows that the check runs again when
        // the app returns to the foreground.
        servidor.versionCode = 17
        app.moveToState(Lifecycle.State.STARTED)
        app.moveToState(Lifecycle.State.RESUMED)
        esperar(banner, parte = true)
    }

    @Test fun actualizarPidePermisoYLuegoDescargaEInstala() {
        servidor.versionCode = 17
        abrir(conductor("aprobado"))
        esperar(banner, parte = true)
        ui.onNodeWithText("Actualizar").performClick()
        // Without permission to install packages, the tap only opens the unknown-sources settings,
        // and the banner stays.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(aplicacion).nextStartedActivity.action)
        ui.onNodeWithText(banner, substring = true).assertExists()

        // Once installs are allowed, the same button downloads the APK and hands it to an
        // installer activity.
        shadowOf(aplicacion.packageManager).setCanRequestPackageInstalls(true)
        ui.onNodeWithText("Actualizar").performClick()
        // The download reports its progress through the main looper, which this wait runs by hand.
        ui.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); shadowOf(aplicacion).peekNextStartedActivity() != null }
        val instalador = shadowOf(aplicacion).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, instalador.action)
        assertEquals("application/vnd.android.package-archive", instalador.type)
        // The URI uses the FileProvider authority registered in Escenario.limpiar. The bytes read
        // through it must equal the server's apk array, so the whole download reached the file.
        assertEquals("content://online.lorlavel.conductor.fileprovider/actualizacion/conductor.apk", instalador.data.toString())
        assertTrue(instalador.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(servidor.apk, aplicacion.contentResolver.openInputStream(instalador.data!!)!!.use { it.readBytes() })
    }

    @Test fun unaDescargaFallidaLoDiceYDejaReintentar() {
        servidor.versionCode = 17
        // Only the APK path fails, with 404 on every request; the version endpoint still answers,
        // so the banner appears.
        fallar("/descargas/conductor.apk", 404)
        shadowOf(aplicacion.packageManager).setCanRequestPackageInstalls(true)
        abrir(conductor("aprobado"))
        esperar(banner, parte = true)
        ui.onNodeWithText("Actualizar").performClick()
        esperar("No se pudo descargar. Revisa tu internet e inténtalo de nuevo.")
        ui.onNodeWithText("Actualizar").assertExists()
    }

    @Test fun ajustesPidenLaExencionYAbrenLosDelFabricanteOElTextoDeRespaldo() {
        abrir(conductor("aprobado"))
        esperar("Conectarme")
        ui.onNodeWithText("⚙️").performClick()
        esperar("Ajustes")
        ui.onNodeWithText("Permitir uso sin restricciones").performScrollTo().performClick()
        val pedido = shadowOf(aplicacion).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pedido.action)
        assertEquals("package:online.lorlavel.conductor", pedido.dataString)

        ui.onNodeWithText("Abrir ajustes de mi teléfono").performScrollTo().performClick()
        esperar("Tu marca no tiene una pantalla especial", parte = true)
        // The sandbox's default manufacturer has no dedicated screen, so the fallback text shows.
        // Overwriting Build.MANUFACTURER makes the same button open an activity in
        // com.miui.securitycenter.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Xiaomi")
        ui.onNodeWithText("Abrir ajustes de mi teléfono").performScrollTo().performClick()
        esperar("Se abrieron los ajustes de Xiaomi.")
        assertEquals("com.miui.securitycenter", shadowOf(aplicacion).nextStartedActivity.component!!.packageName)

        // Back from Ajustes returns to the main screen with its Conectarme button.
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        esperar("Conectarme")
    }
}
