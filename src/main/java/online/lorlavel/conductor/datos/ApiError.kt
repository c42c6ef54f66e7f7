package online.lorlavel.conductor.datos

/**
 * Error para mostrar al conductor; codigo es el HTTP, null cuando no hubo respuesta.
 */
class ApiError(message: String, val codigo: Int? = null) : Exception(message)
