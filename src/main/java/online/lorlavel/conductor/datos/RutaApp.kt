/*
 * Combines Punto coordinates, a Double distance, an Int duration and ordered PasoRuta steps.
 */
package online.lorlavel.conductor.datos

data class RutaApp(
    val puntos: List<Punto>,
    val distanciaKm: Double,
    val duracionMin: Int,
    val pasos: List<PasoRuta>,
)
