package online.lorlavel.conductor.datos

/**
 * Un punto geográfico. 'texto' es opcional.
 */
data class Punto(val lat: Double, val lng: Double, val texto: String? = null)
