package online.lorlavel.conductor.datos

/**
 * Un servicio pasado; calificacionRecibida es null mientras el pasajero no califica.
 */
data class ItemHistorial(
    val id: Int,
    val estado: String,
    val fecha: String?,
    val destino: String,
    val pasajero: String,
    val calificacionRecibida: Int?,
    val tipo: String?,
    val pasajeroRating: Double,
    val costoViaje: Int,
    val costoDelivery: Int,
)
