/*
 * Drives the send dialog with one call per button press: a call with destino empty only fills it
 * from the id, and a later call with destino set transfers monto and updates Estado.saldo.
 */
package online.lorlavel.conductor.ui

import androidx.compose.runtime.MutableState
import online.lorlavel.conductor.datos.Api
import online.lorlavel.conductor.datos.ApiError
import online.lorlavel.conductor.datos.Destinatario
import online.lorlavel.conductor.datos.Estado

// Two steps: first resolve the recipient from the entered id, then transfer to it.
internal suspend fun enviarMonto(
    monto: Int?,
    alEnviado: (String) -> Unit,
    ocupado: MutableState<Boolean>,
    error: MutableState<String?>,
    destino: MutableState<Destinatario?>,
    id: MutableState<String>,
) {
    ocupado.value = true
    error.value = null
    try {
        // Reading destino once means a single call does a lookup or a transfer, never both.
        val d = destino.value
        if (d == null) {
            destino.value = Api.destinatario(id.value)
        } else {
            Estado.saldo.value = Api.transferir(d.codigo, monto!!)
            // Sent only after the transfer returns, so alEnviado is not called when it fails.
            alEnviado("Enviaste ${monedas(monto)} a ${d.nombre}.")
        }
    } catch (e: ApiError) {
        error.value = e.message
    } catch (e: Exception) {
        error.value = "No se pudo completar el envío"
    } finally {
        ocupado.value = false
    }
}
