package online.lorlavel.conductor

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.Servidor

/**
 * The start: Robolectric creates LorlaVelApp and MainActivity as Android does, against the backend
 * replacement on 127.0.0.1, and what shows is saved to target/arranque.png.
 * `mvn -B test -Dtest=Arranque`
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class Arranque {
    @get:Rule(order = 0) val servidor = Servidor()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test fun arrancar() {
        app.waitForIdle()
        val vista = app.activity.window.decorView
        val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(imagen))
        File("target/arranque.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Servidor: ${servidor.url} · pantalla: target/arranque.png")
    }
}
