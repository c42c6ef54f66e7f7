/*
 * Redeems the trimmed code through Api, stores the returned balance in Estado.saldo and passes the
 * coin count to alCanjear; any failure leaves its message in error.
 */
package online.lorlavel.conductor.ui

import androidx.compose.runtime.MutableState
import online.lorlavel.conductor.datos.Api
import online.lorlavel.conductor.datos.ApiError
import online.lorlavel.conductor.datos.Estado

internal suspend fun canjearBono(
    alCanjear: (Int) -> Unit,
    ocupado: MutableState<Boolean>,
    error: MutableState<String?>,
    codigo: MutableState<String>,
) {
    ocupado.value = true
    error.value = null
    try {
        val (monedas, saldo) = Api.canjearBono(codigo.value.trim())
        Estado.saldo.value = saldo
        alCanjear(monedas)
    } catch (e: ApiError) {
        error.value = e.message
    } catch (e: Exception) {
        error.value = "No se pudo canjear el bono"
    } finally {
        // Runs after success and after every failure, so the busy flag is cleared either way.
        ocupado.value = false
    }
}
