/*
 * Pairs a referencia string with a urlPago string; neither field may be null.
 */
package online.lorlavel.conductor.datos

data class Recarga(val referencia: String, val urlPago: String)
