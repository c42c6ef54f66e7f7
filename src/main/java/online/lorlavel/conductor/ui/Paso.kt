/*
 * Names three steps in declaration order: choose, pay, then result.
 */
package online.lorlavel.conductor.ui

internal enum class Paso { Elegir, Pagar, Resultado }
