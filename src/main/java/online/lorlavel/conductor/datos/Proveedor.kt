/*
 * Pairs a string id with a nombre; data-class equality compares both fields.
 */
package online.lorlavel.conductor.datos

data class Proveedor(val id: String, val nombre: String)
