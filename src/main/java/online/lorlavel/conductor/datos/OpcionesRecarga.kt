/*
 * Bundles a list of Proveedor entries, preset integer amounts, and integer minimo and maximo
 * bounds.
 */
package online.lorlavel.conductor.datos

data class OpcionesRecarga(val proveedores: List<Proveedor>, val montos: List<Int>, val minimo: Int, val maximo: Int)
