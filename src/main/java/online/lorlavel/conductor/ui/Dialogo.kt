/*
 * Tells apart the two dialogs, Bono and Enviar, with no extra data.
 */
package online.lorlavel.conductor.ui

internal enum class Dialogo { Bono, Enviar }
