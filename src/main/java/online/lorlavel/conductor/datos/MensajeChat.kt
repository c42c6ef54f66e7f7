package online.lorlavel.conductor.datos

/**
 * propio is true for the driver's own messages, false for the passenger's.
 */
data class MensajeChat(val propio: Boolean, val texto: String)
