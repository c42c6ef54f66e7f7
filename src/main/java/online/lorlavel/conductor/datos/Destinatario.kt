package online.lorlavel.conductor.datos

/**
 * The account that receives a transfer.
 */
data class Destinatario(val nombre: String, val codigo: String)
