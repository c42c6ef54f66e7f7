package online.lorlavel.conductor.datos

/**
 * Saldo, código del conductor, límites de transferencia y movimientos, más nuevos primero.
 */
data class DatosBilletera(
    val saldo: Int,
    val codigo: String,
    val transferenciasActivas: Boolean,
    val minimo: Int,
    val maximo: Int,
    val movimientos: List<Movimiento>,
)
