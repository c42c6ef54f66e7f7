/*
 * One step with instruction text, integer distance and maneuver; only sentido may be null.
 */
package online.lorlavel.conductor.datos

data class PasoRuta(
    val instruccion: String,
    val distanciaM: Int,
    val maniobra: String,
    val sentido: String?,
)
