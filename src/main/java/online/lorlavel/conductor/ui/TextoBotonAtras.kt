/*
 * Back-button label for the send flow: once destino holds a recipient it reads Atrás, before that
 * Cancelar.
 */
package online.lorlavel.conductor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import online.lorlavel.conductor.datos.Destinatario

@Composable
internal fun RowScope.TextoBotonAtras(destino: MutableState<Destinatario?>) {
    Text(if (destino.value != null) "Atrás" else "Cancelar")
}
