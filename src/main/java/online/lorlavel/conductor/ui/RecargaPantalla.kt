/*
 * Builds the coin top-up screen. It loads the purchase options once, lets the user pick a payment
 * provider and an amount, starts a top-up through Api, shows the returned payment URL in a
 * WebView, then polls the top-up status until it stops being pending. The screen's state lives in
 * remembered variables, and paso moves from Elegir to Pagar to Resultado; Pagar needs recarga to
 * be set first, and the buy button sets it before switching. PaginaPago reports the end of
 * checkout only once, from either a page load or the user's button, and that report starts the
 * polling. The shared Estado.saldo flow supplies the balance shown here and is overwritten when
 * polling ends.
 */
package online.lorlavel.conductor.ui

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.lorlavel.conductor.datos.Api
import online.lorlavel.conductor.datos.Estado
import online.lorlavel.conductor.datos.OpcionesRecarga
import online.lorlavel.conductor.datos.Recarga

/**
 * Formats a coin count with es-CO digit grouping and the singular word only for exactly 1: 1 gives
 * "1 moneda", 12500 gives "12.500 monedas", and 0 gives "0 monedas".
 */
fun monedas(n: Int): String = String.format(
    Locale("es", "CO"), "%,d", n
) + if (n == 1) " moneda" else " monedas"

/**
 * Pesos with the es-CO grouping, like monedas: 12500 gives "$12.500".
 */
fun dinero(n: Int): String = "$" + String.format(Locale("es", "CO"), "%,d", n)

/**
 * Pantalla de compra de monedas (recarga). Elige medio de pago y monto, paga dentro
 * de un WebView y espera la confirmación del pago.
 */
@Composable
fun RecargaPantalla(vm: AppVm) {
    // Stays null until the LaunchedEffect load succeeds; the Elegir branch uses null together with
    // error to tell loading apart from failure.
    var opciones by remember { mutableStateOf<OpcionesRecarga?>(null) }
    var proveedor by remember { mutableStateOf<String?>(null) }
    // The amount actually sent to Api. A preset button sets it, and so does the text field through
    // toIntOrNull. It is null while the field is empty, which disables the buy button.
    var monto by remember { mutableStateOf<Int?>(null) }
    var montoTexto by remember { mutableStateOf("") }
    var paso by remember { mutableStateOf(Paso.Elegir) }
    var recarga by remember { mutableStateOf<Recarga?>(null) }
    // Holds the last status from Api.estadoRecarga. Only "aprobado" and "rechazado" get their own
    // result views; any other value shows the spinner.
    var estadoPago by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var procesando by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The balance comes from the shared Estado flow, so it also reflects writes made outside this
    // screen, such as the one at the end of polling.
    val saldo by Estado.saldo.collectAsState()

    // Consulta el estado del pago cada 3 s (hasta 40 veces) mientras siga pendiente.
    suspend fun esperarResultado(id: String) {
        // The view switches to Resultado before the first request, so the spinner shows during the
        // whole wait.
        paso = Paso.Resultado
        estadoPago = "pendiente"
        // With 40 attempts and a 3000 ms delay, the wait lasts about two minutes. If every attempt
        // stays pending, the loop just ends, estadoPago stays "pendiente", and the result view
        // keeps its spinner and its "Volver a mi billetera" button.
        repeat(40) {
            val (nuevo, nSaldo) = try {
                Api.estadoRecarga(id)
            } catch (e: Exception) { "pendiente" to saldo }
            // Any status other than "pendiente" ends the loop early and copies the server's
            // balance into the shared state. For example, "aprobado" on the third try returns
            // after about 6 s.
            if (nuevo != "pendiente") { estadoPago = nuevo; Estado.saldo.value = nSaldo; return }
            delay(3000)
        }
    }

    // The Unit key runs this load only once per entry into composition. It preselects the first
    // provider, or none if the list is empty.
    LaunchedEffect(Unit) {
        try {
            val o = Api.opcionesRecarga()
            opciones = o
            proveedor = o.proveedores.firstOrNull()?.id
        } catch (e: Exception) { error = e.message }
    }

    // The system back button does the same as the on-screen "Volver" link. During Pagar it returns
    // to Elegir, which removes the WebView. From every other step it leaves for the wallet screen.
    BackHandler { if (paso == Paso.Pagar) paso = Paso.Elegir else vm.ir(Pantalla.Billetera) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text("← Volver", fontSize = 16.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(vertical = 12.dp).clickableSinRipple {
                    if (paso == Paso.Pagar) paso = Paso.Elegir else vm.ir(Pantalla.Billetera)
                })
        }

        when (paso) {
            Paso.Pagar -> {
                // This non-null assertion relies on the buy button assigning recarga before it
                // sets paso to Pagar.
                val r = recarga!!
                // The status is polled with r.referencia, taken from the Recarga that
                // iniciarRecarga returned. The launch uses the screen's scope, so polling
                // continues after PaginaPago leaves composition.
                PaginaPago(url = r.urlPago, onTerminado = {
                    scope.launch { esperarResultado(r.referencia) }
                })
            }
            Paso.Resultado -> {
                Column(Modifier.fillMaxSize().padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    when (estadoPago) {
                        "aprobado" -> {
                            Text("✅", fontSize = 56.sp)
                            Titulo("¡Compra exitosa!")
                            Monedas(saldo, tamano = 22.sp)
                            Text("ya están en tu billetera.", fontSize = 16.sp)
                        }
                        "rechazado" -> {
                            Text("❌", fontSize = 56.sp)
                            Titulo("El pago no se completó")
                            Text("No se cobró nada. Puedes intentarlo de nuevo.")
                        }
                        else -> {
                            CircularProgressIndicator()
                            Titulo("Confirmando tu pago…")
                            Text("Esto puede tardar unos segundos. Si pagaste, " +
                                "tus monedas se acreditarán solas.", fontSize = 14.sp)
                        }
                    }
                    // Both labels run the same action. The saldo refresh covers the case where
                    // polling ended while the status was still pending.
                    BotonPrincipal(if (estadoPago == "pendiente") "Volver a mi billetera" else "Listo",
                        Modifier.fillMaxWidth().height(54.dp)) {
                        vm.actualizarSaldo(); vm.ir(Pantalla.Billetera)
                    }
                }
            }
            Paso.Elegir -> {
                Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Titulo("Comprar monedas")
                    Tarjeta {
                        Text("Monedas disponibles", color = Color.Gray, fontSize = 13.sp)
                        Monedas(saldo, tamano = 30.sp)
                    }
                    val o = opciones
                    // These branches cover three cases: still loading (no options and no error), a
                    // failed load, and a provider list that loaded but is empty.
                    if (o == null && error == null) {
                        CircularProgressIndicator()
                    } else if (o == null) {
                        MensajeError(error)
                    } else if (o.proveedores.isEmpty()) {
                        Text("Por ahora no se pueden comprar monedas. Comunícate con soporte.")
                    } else {
                        // Medio de pago
                        Text("Medio de pago", fontWeight = FontWeight.Bold)
                        o.proveedores.forEach { p ->
                            Row(Modifier.fillMaxWidth().clickableSinRipple { proveedor = p.id },
                                verticalAlignment = Alignment.CenterVertically) {
                                RadioButton(selected = proveedor == p.id, onClick = { proveedor = p.id })
                                Text(p.nombre)
                            }
                        }
                        // Montos sugeridos
                        Text("Cuántas monedas quieres", fontWeight = FontWeight.Bold)
                        // Presets are laid out three per row. For example, 7 amounts give rows of
                        // 3, 3 and 1.
                        o.montos.chunked(3).forEach { fila ->
                            Row(Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top) {
                                fila.forEach { m ->
                                    OutlinedButton(onClick = { monto = m; montoTexto = "" },
                                        modifier = Modifier.weight(1f),
                                        border = BorderStroke(
                                            if (monto == m) 3.dp else 1.dp,
                                            if (monto == m) amarillo else Color.Gray)) {
                                        Text(monedas(m), color = negro,
                                            fontWeight = if (monto == m) FontWeight.Bold else FontWeight.Normal)
                                    }
                                }
                                // Empty weighted spacers pad a short last row to three cells. The
                                // single button in a 1-item row then keeps a third of the width,
                                // not the full width.
                                repeat(3 - fila.size) { Row(Modifier.weight(1f)) {} }
                            }
                        }
                        // Monto personalizado
                        OutlinedTextField(value = montoTexto,
                            onValueChange = {
                                montoTexto = it.filter(Char::isDigit).take(7)
                                monto = montoTexto.toIntOrNull()
                            },
                            label = { Text("Otra cantidad (${monedas(o.minimo)} – ${monedas(o.maximo)})") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true, modifier = Modifier.fillMaxWidth())

                        MensajeError(error)
                        // Both bounds are inclusive. With minimo 10 and maximo 500, the value 500
                        // is accepted and 501 is rejected.
                        val valido = monto != null && monto!! in o.minimo..o.maximo
                        val m = monto
                        BotonPrincipal(
                            texto = if (procesando) "Un momento…"
                                else "Comprar ${if (m != null) monedas(m) else ""}".trim(),
                            modifier = Modifier.fillMaxWidth().height(54.dp),
                            habilitado = valido && proveedor != null && !procesando,
                        ) {
                            scope.launch {
                                // While procesando is true the button is disabled, which blocks a
                                // second iniciarRecarga from a double tap. The finally block
                                // re-enables it on both success and error.
                                procesando = true
                                error = null
                                try {
                                    // The non-null assertions depend on the button being enabled
                                    // only when monto is in range and proveedor is set. The values
                                    // are read when the coroutine runs.
                                    recarga = Api.iniciarRecarga(proveedor!!, monto!!)
                                    paso = Paso.Pagar
                                } catch (e: Exception) { error = e.message }
                                finally { procesando = false }
                            }
                        }
                        Text("Las monedas son virtuales y se usan dentro de Sí Voy. " +
                            "El pago lo procesa Bold; Sí Voy no guarda los datos de tu tarjeta.",
                            color = Color.Gray, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun Modifier.clickableSinRipple(onClick: () -> Unit): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    return this.then(Modifier.clickable(
        interactionSource = interactionSource,
        indication = null, onClick = onClick))
}

/** Checkout de pago dentro de un WebView; avisa una sola vez cuando el pago terminó. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun PaginaPago(url: String, onTerminado: () -> Unit) {
    // One flag guards both completion paths, so onTerminado runs at most once, even if redirects
    // trigger onPageFinished several times or the user also taps "Ya pagué".
    var terminado by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // The loaded page can run scripts and use DOM storage.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, u: String?) {
                            // Al volver del checkout a una página de la app se avisa del fin del pago:
                            // su dominio, o una ruta de recarga o retorno en el servidor. La consulta
                            // (que lleva la dirección de retorno) y los pasos del proveedor no cuentan.
                            val p = Uri.parse(u.orEmpty())
                            val ruta = p.path.orEmpty()
                            // A host that contains the literal fragment matches on its own. The
                            // host of Api.servidor matches only when the path contains "recarga"
                            // or "return". The query string is never checked.
                            if ((p.host.orEmpty().contains("lorlavel") || p.host == Uri.parse(Api.servidor).host
                                    && (ruta.contains("recarga") || ruta.contains("return")))
                                && !terminado) { terminado = true; onTerminado() }
                        }
                    }
                    // The factory runs only when the view is created, so this loads the first url
                    // once. A later change to url does not reload the page.
                    loadUrl(url)
                }
            },
            modifier = Modifier.weight(1f).fillMaxWidth(),
            onRelease = { it.stopLoading(); it.destroy() },
        )
        // This is a manual fallback for when no page load matches the check above. It shares the
        // same once-only flag.
        BotonSecundario("Ya pagué", Modifier.fillMaxWidth().padding(12.dp)) {
            if (!terminado) { terminado = true; onTerminado() }
        }
    }
}
