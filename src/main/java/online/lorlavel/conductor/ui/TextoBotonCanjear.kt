/*
 * Redeem-button label that shows a waiting text while ocupado is true, the flag canjearBono
 * raises.
 */
package online.lorlavel.conductor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.TextoBotonCanjear(ocupado: MutableState<Boolean>) {
    Text(if (ocupado.value) "Un momento…" else "Canjear")
}
