package online.lorlavel.conductor.datos

/**
 * monto is signed; creado is an ISO-8601 time with offset.
 */
data class Movimiento(val etiqueta: String, val monto: Int, val saldoDespues: Int, val detalle: String?, val creado: String)
