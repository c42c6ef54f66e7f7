/*
 * Shows the driver's wallet: the coin balance from the shared Estado.saldo flow, the driver ID
 * with a copy button, buttons to buy, redeem a voucher or send coins, and the list of movements.
 * Data comes from Api.billetera() through cargar, which keeps the result locally and writes its
 * balance back into Estado.saldo. A second effect reloads whenever the global balance stops
 * matching the loaded one. The dialogo state picks which dialog is shown. The voucher and send
 * dialogs pass their network work to canjearBono and enviarMonto, and each keeps its own ocupado
 * flag, which blocks closing the dialog while it is true.
 */
package online.lorlavel.conductor.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.launch
import online.lorlavel.conductor.datos.Api
import online.lorlavel.conductor.datos.DatosBilletera
import online.lorlavel.conductor.datos.Destinatario
import online.lorlavel.conductor.datos.Estado
import online.lorlavel.conductor.datos.Movimiento

/**
 * Parses an ISO-8601 timestamp with an offset, moves it to the device's time zone and formats it
 * as day/month hour:minute; for example 15:30 at offset +00:00 reads 10:30 on a device at UTC-5.
 * Any parse failure returns an empty string, which FilaMovimiento then leaves out.
 */
private fun fechaCorta(iso: String): String = runCatching {
    OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("dd/MM HH:mm"))
}.getOrDefault("")

/**
 * Wallet screen composable. Its local state lives only while the screen is composed, so leaving
 * and returning starts again from null data and triggers a fresh load.
 */
@Composable
fun BilleteraPantalla(vm: AppVm) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected from the global flow, so the big balance changes whenever any code writes
    // Estado.saldo, not only after cargar.
    val saldo by Estado.saldo.collectAsState()
    // Null means not loaded yet. It gates the ID card, the disabled-transfers note, the send
    // dialog and the "Cargando…" placeholder.
    val datos = remember { mutableStateOf<DatosBilletera?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val mensaje = remember { mutableStateOf<String?>(null) }
    val dialogo = remember { mutableStateOf<Dialogo?>(null) }
    // Only ever set to true here, so the copied label stays until the screen leaves composition.
    val copiado = remember { mutableStateOf(false) }

    // Runs in the screen's composition scope, so a pending request is cancelled when the screen
    // goes away. On failure the previous datos stay shown and only error changes; the message may
    // be null.
    fun cargar() {
        scope.launch {
            try {
                val nuevos = Api.billetera()
                datos.value = nuevos
                // Writing back changes saldo and re-runs the effect below, but by then
                // datos.value.saldo equals it, so that effect does not load a second time.
                Estado.saldo.value = nuevos.saldo
                error.value = null
            } catch (e: Exception) {
                error.value = e.message
            }
        }
    }
    // Initial load, run once each time the screen enters composition.
    LaunchedEffect(Unit) { cargar() }
    // Si el saldo global cambia y no coincide con el cargado, se recarga la billetera.
    LaunchedEffect(saldo) { if (datos.value != null && datos.value?.saldo != saldo) cargar() }

    // System back goes to Inicio, the same target as the on-screen Volver row.
    BackHandler { vm.ir(Pantalla.Inicio) }

    // The outer column keeps the Volver row fixed while only the inner column scrolls.
    Column(Modifier.fillMaxSize()) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text("←  Volver", modifier = Modifier.padding(vertical = 12.dp).clickable { vm.ir(Pantalla.Inicio) },
            fontWeight = FontWeight.Bold, fontSize = 16.sp)
    }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp),
           verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Titulo("Mi billetera")

        Tarjeta {
            Text("Monedas disponibles", color = Color.Gray, fontSize = 13.sp)
            Monedas(saldo, 32.sp)
            Text("Con tus monedas aceptas servicios: cada uno descuenta las que " +
                "indica antes de aceptar. Son monedas virtuales que se usan dentro de Sí Voy.",
                color = Color.Gray, fontSize = 12.sp)
        }

        // El ID del conductor, para que otros le envíen monedas.
        datos.value?.let { d ->
            Tarjeta {
                Text("Tu ID de conductor", color = Color.Gray, fontSize = 13.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // Groups the code in threes for reading, so "123456" shows as "123 456". The
                    // clipboard below gets the raw code without spaces.
                    Text(d.codigo.chunked(3).joinToString(" "), fontWeight = FontWeight.Bold,
                        fontSize = 30.sp, modifier = Modifier.weight(1f))
                    BotonSecundario(if (copiado.value) "✓ Copiado" else "Copiar", alPulsar = {
                        val cm = ctx.getSystemService(ClipboardManager::class.java)
                        cm.setPrimaryClip(ClipData.newPlainText("ID Sí Voy", d.codigo))
                        copiado.value = true
                    })
                }
                Text("Compártelo con otro conductor para que te envíe monedas " +
                    "(también te pueden enviar con tu celular). Tu ID no da acceso a " +
                    "tu cuenta.", color = Color.Gray, fontSize = 12.sp)
            }
        }

        BotonPrincipal("Comprar monedas", alPulsar = { vm.ir(Pantalla.Recarga) },
            modifier = Modifier.fillMaxWidth().height(54.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // Both buttons clear the earlier success message before opening a dialog, so old text
            // does not sit beside a new action.
            BotonSecundario("Canjear un bono", alPulsar = {
                mensaje.value = null; dialogo.value = Dialogo.Bono
            }, modifier = Modifier.weight(1f).height(48.dp))
            // If datos is still null, this sets dialogo but nothing shows until the load finishes,
            // because the send dialog needs the loaded limits and balance.
            BotonSecundario("Enviar monedas", alPulsar = {
                mensaje.value = null; dialogo.value = Dialogo.Enviar
            }, modifier = Modifier.weight(1f).height(48.dp))
        }
        // Shown only once data has loaded and transfers are off. While loading, no note appears.
        datos.value?.takeIf { !it.transferenciasActivas }?.let {
            Text("Por ahora los envíos de monedas entre conductores están desactivados.",
                color = Color.Gray, fontSize = 12.sp)
        }
        mensaje.value?.let { Text(it, color = verde, fontWeight = FontWeight.Bold) }
        MensajeError(error.value)

        Text("Movimientos", fontWeight = FontWeight.Bold, fontSize = 17.sp,
            modifier = Modifier.padding(top = 8.dp))
        // A null list means loading, and it stays that way after a failed first load because datos
        // is never set. An empty list and a filled one get their own branches.
        val mov = datos.value?.movimientos
        when {
            mov == null -> Text("Cargando…", color = Color.Gray)
            mov.isEmpty() -> Text("Todavía no tienes movimientos.", color = Color.Gray)
            else -> mov.forEach { m -> FilaMovimiento(m) }
        }
        // An empty text with a fixed height, used only as bottom spacing inside the scroll.
        Text("", modifier = Modifier.height(24.dp))
    }
    }

    // The dialogs sit outside the column so they overlay the screen. Each success callback closes
    // the dialog first, then sets the green message, then reloads to refresh the balance and
    // movements.
    when (dialogo.value) {
        Dialogo.Bono -> DialogoBono(
            alCerrar = { dialogo.value = null },
            alCanjear = { m ->
                dialogo.value = null
                mensaje.value = "¡Bono canjeado! Recibiste ${monedas(m)}."
                cargar()
            },
        )
        Dialogo.Enviar -> datos.value?.let { d ->
            DialogoEnviar(
                datos = d,
                alCerrar = { dialogo.value = null },
                alEnviado = { texto ->
                    dialogo.value = null
                    mensaje.value = texto
                    cargar()
                },
            )
        }
        null -> Unit
    }
}

@Composable
private fun FilaMovimiento(m: Movimiento) {
    // Zero counts as positive, so a movement of 0 shows "+" in green.
    val positivo = m.monto >= 0
    Row(Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(m.etiqueta, fontWeight = FontWeight.SemiBold)
            val fecha = fechaCorta(m.creado)
            // Joins the date and the detail with " · ", dropping a blank date and a null detail.
            // If the date fails to parse and detalle is null, the line is empty.
            Text(listOfNotNull(fecha.ifBlank { null }, m.detalle).joinToString(" · "),
                color = Color.Gray, fontSize = 12.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            // La cantidad va en valor absoluto y el signo aparte.
            Monedas(abs(m.monto), 15.sp,
                if (positivo) verde else rojo,
                prefijo = if (positivo) "+" else "−")
            // The es-CO locale groups thousands with a dot, so a saldoDespues of 12500 prints
            // "Quedan 12.500".
            Text("Quedan ${String.format(Locale("es", "CO"), "%,d", m.saldoDespues)}",
                color = Color.Gray, fontSize = 11.sp)
        }
    }
}

/**
 * Voucher dialog. It owns its own code, error and busy state and reports success only through
 * alCanjear with an Int, which the caller formats as coins.
 */
@Composable
private fun DialogoBono(alCerrar: () -> Unit, alCanjear: (Int) -> Unit) {
    val scope = rememberCoroutineScope()
    val codigo = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val ocupado = remember { mutableStateOf(false) }

    fun canjear() {
        // The state holders are handed to canjearBono so it can update them. The coroutine belongs
        // to the dialog's scope and is cancelled if the dialog leaves composition.
        scope.launch { canjearBono(alCanjear, ocupado, error, codigo) }
    }

    AlertDialog(
        onDismissRequest = { if (!ocupado.value) alCerrar() },
        title = { Text("Canjear un bono") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Escribe el código del bono. Las monedas se suman a tu " +
                    "billetera al instante.")
                OutlinedTextField(
                    value = codigo.value,
                    onValueChange = { codigo.value = it.uppercase().take(24); error.value = null },
                    singleLine = true, label = { Text("Código del bono") },
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                )
                MensajeError(error.value)
            }
        },
        confirmButton = {
            TextButton(onClick = { canjear() },
                enabled = codigo.value.trim().length >= 4 && !ocupado.value) {
                // The label depends on ocupado. The enclosing button is enabled only when the
                // trimmed code has at least four characters and no redeem is running, so " AB "
                // with spaces does not qualify.
                TextoBotonCanjear(ocupado)
            }
        },
        dismissButton = {
            TextButton(onClick = alCerrar, enabled = !ocupado.value) { Text("Cancelar") }
        },
    )
}

/**
 * Send dialog with two steps: a form while destino is null, then a confirmation showing the
 * looked-up recipient.
 */
@Composable
private fun DialogoEnviar(
    datos: DatosBilletera,
    alCerrar: () -> Unit,
    alEnviado: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val identificador = remember { mutableStateOf("") }
    val montoTxt = remember { mutableStateOf("") }
    val destino = remember { mutableStateOf<Destinatario?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val ocupado = remember { mutableStateOf(false) }

    // An empty amount gives null. The seven-digit cap keeps any typed value within Int range. The
    // check accepts "123456" as an ID, "3001234567" or "573001234567" as phones, and rejects
    // "4001234567". The amount must lie within minimo..maximo inclusive; the balance is not
    // checked here.
    val monto = montoTxt.value.toIntOrNull()
    // ID de 6 cifras, o celular de 10 (o de 12 con el indicativo 57).
    val valido = (identificador.value.length == 6 ||
        (identificador.value.length == 10 && identificador.value.startsWith("3")) ||
        (identificador.value.length == 12 && identificador.value.startsWith("573"))) &&
        monto != null && monto in datos.minimo..datos.maximo

    // Sending takes two taps. With no destino, the call only looks up the recipient. Once one is
    // found, it sends to the looked-up code rather than the typed identifier.
    fun enviar() {
        // monto can be null in this call's type, but the button that calls it is enabled only when
        // valido holds, and valido requires a non-null amount.
        scope.launch { enviarMonto(monto, alEnviado, ocupado, error, destino, identificador) }
    }

    AlertDialog(
        onDismissRequest = { if (!ocupado.value) alCerrar() },
        title = { Text(if (destino.value == null) "Enviar monedas" else "Confirma el envío") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The current step is chosen from destino alone. The input fields are hidden on
                // the confirmation step, so the identifier cannot change after the lookup.
                val d = destino.value
                if (d == null) {
                    Text("Escribe el ID del conductor que recibe las monedas, o su celular.")
                    OutlinedTextField(value = identificador.value,
                        onValueChange = { identificador.value = it.filter(Char::isDigit).take(12); error.value = null },
                        singleLine = true, label = { Text("Código o celular del conductor") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    OutlinedTextField(value = montoTxt.value,
                        onValueChange = { montoTxt.value = it.filter(Char::isDigit).take(7); error.value = null },
                        singleLine = true, label = { Text("Cantidad de monedas") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    Text("Puedes enviar entre ${monedas(datos.minimo)} y " +
                        "${monedas(datos.maximo)}. Tienes ${monedas(datos.saldo)}.",
                        color = Color.Gray, fontSize = 12.sp)
                } else {
                    // The 0 fallback only guards the type; in this step monto passed validation
                    // before the lookup and the fields cannot be edited.
                    Text("Vas a enviar ${monedas(monto ?: 0)} a ${d.nombre} " +
                        "(ID ${d.codigo}).", fontWeight = FontWeight.Bold, fontSize = 17.sp)
                    Text("Revisa que sea la persona correcta: un envío no se puede deshacer.",
                        fontSize = 13.sp)
                }
                MensajeError(error.value)
            }
        },
        confirmButton = {
            // Primero localiza al destinatario; el toque siguiente confirma y envía.
            TextButton(onClick = { enviar() }, enabled = valido && !ocupado.value) {
                // The label comes from ocupado and destino. On the confirmation step the dismiss
                // button below only clears destino, returning to the form with the typed
                // identifier and amount kept; on the form step it closes the dialog.
                TextoBotonEnviar(ocupado, destino)
            }
        },
        dismissButton = {
            TextButton(onClick = { if (destino.value != null) destino.value = null else alCerrar() },
                enabled = !ocupado.value) { TextoBotonAtras(destino) }
        },
    )
}
