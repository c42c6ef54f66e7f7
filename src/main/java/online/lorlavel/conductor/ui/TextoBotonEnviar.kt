/*
 * Send-button label that follows enviarMonto's two steps: Continuar before destino is set, Enviar
 * after it.
 */
package online.lorlavel.conductor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import online.lorlavel.conductor.datos.Destinatario

@Composable
internal fun RowScope.TextoBotonEnviar(ocupado: MutableState<Boolean>, destino: MutableState<Destinatario?>) {
    // Busy is checked first, so the waiting text wins in both steps.
    Text(
        if (ocupado.value) "Un momento…" else if (destino.value == null) "Continuar" else "Enviar",
    )
}
