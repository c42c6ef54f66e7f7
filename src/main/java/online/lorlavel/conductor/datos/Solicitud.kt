package online.lorlavel.conductor.datos

/** oferta de viaje */
data class Solicitud(
    val servicioId: Int,
    val pasajero: String,
    val origen: Punto,
    val destino: Punto,
    val medioPago: String,
    val distanciaM: Int?,
    val expiraEnS: Int,
    val recibidaMs: Long,
    val saldo: Int,
    val cobro: Int,
    val sinSaldo: Boolean,
    val sinDestino: Boolean,
    val unidad: String?
)
