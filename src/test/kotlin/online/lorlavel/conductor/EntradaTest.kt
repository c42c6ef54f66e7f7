/*
 * Launches MainActivity under Robolectric without setting a session and checks the entry screen,
 * where the button that sends the code stays disabled with nine digits in the phone field and
 * turns enabled once a tenth is typed.
 */
package online.lorlavel.conductor

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EntradaTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Test fun sinSesionMuestraEntradaYPideDiezDigitos() {
        app.onNodeWithText("Ya estoy registrado").assertExists()
        val enviar = app.onNodeWithText("Enviar código por WhatsApp")
        enviar.assertIsNotEnabled()
        // Text input appends, so after the second input the field holds 3001234567, ten digits.
        app.onNodeWithText("Celular (WhatsApp)").performTextInput("300123456")
        enviar.assertIsNotEnabled()
        app.onNodeWithText("Celular (WhatsApp)").performTextInput("7")
        enviar.assertIsEnabled()
    }
}
