/*
 * Lists the screens the app can show, from loading to wallet.
 */
package online.lorlavel.conductor.ui

enum class Pantalla { Cargando, Bloqueado, Entrada, Documentos, Suspendido, Inicio, Historial, Ayuda, Recarga, Billetera }
