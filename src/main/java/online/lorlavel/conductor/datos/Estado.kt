package online.lorlavel.conductor.datos

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Estado en vivo compartido por la conexión, el servicio de GPS y las pantallas.
 */
object Estado {
    val solicitud = MutableStateFlow<Solicitud?>(null)
    val servicio = MutableStateFlow<ServicioActivo?>(null)
    /** servicioId y pasajero del viaje terminado que falta calificar. */
    val porCalificar = MutableStateFlow<Pair<Int, String>?>(null)
    val aviso = MutableStateFlow<String?>(null)
    val sesionInvalida = MutableStateFlow(false)
    val conectado = MutableStateFlow(false)
    val wsActivo = MutableStateFlow(false)
    val posicion = MutableStateFlow<Punto?>(null)
    val rumbo = MutableStateFlow(0f)
    val tipoVehiculo = MutableStateFlow<String?>(null)
    val saldo = MutableStateFlow(0)
    val chat = MutableStateFlow<List<MensajeChat>>(emptyList())
}
