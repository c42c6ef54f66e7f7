/*
 * Holds one active service: passenger, origin, destination, payment method, state and optional
 * unit.
 */
package online.lorlavel.conductor.datos

data class ServicioActivo(
    val servicioId: Int,
    val estado: String,
    val pasajero: String,
    val origen: Punto,
    val destino: Punto,
    val medioPago: String,
    val sinDestino: Boolean = false,
    val unidad: String? = null
)
