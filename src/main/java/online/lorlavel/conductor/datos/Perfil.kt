/*
 * Only nombre, estado and faltan are required; tipo, saldo (0) and codigo have defaults.
 */
package online.lorlavel.conductor.datos

data class Perfil(val nombre: String, val estado: String, val faltan: List<String>,
                  val tipo: String = "particular", val saldo: Int = 0, val codigo: String = "")
