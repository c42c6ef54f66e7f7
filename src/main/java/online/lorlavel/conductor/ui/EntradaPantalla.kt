/*
 * Shows one scrollable driver entry screen where a tab switches between signing in and signing up,
 * with every field kept in rememberSaveable state so it survives recreation. The flow has two
 * stages driven by the view model. While vm.codigoEnviado is false, the user enters a phone number
 * and requests a code through vm.pedirCodigo. Once it is true, the screen shows the code field and
 * a final button. That button calls vm.registrar with every field or vm.entrar with the phone and
 * code, and vm.ocupado disables the buttons while a request runs.
 */
package online.lorlavel.conductor.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import online.lorlavel.conductor.R

/**
 * Full-width single-line outlined field; mayusculas selects the Characters capitalization hint,
 * otherwise Words, so every free-text field here suggests capitalized words. The keyboard type is
 * only a hint, so callers that need digits filter the text themselves.
 */
@Composable
private fun Campo(
    valor: String,
    onValorChange: (String) -> Unit,
    etiqueta: String,
    tipoTeclado: KeyboardType = KeyboardType.Text,
    mayusculas: Boolean = false,
) {
    OutlinedTextField(
        value = valor,
        onValueChange = onValorChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(etiqueta) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = tipoTeclado,
            capitalization = if (mayusculas) KeyboardCapitalization.Characters
                             else KeyboardCapitalization.Words,
        ),
    )
}

/** Entrada único: ella decide si entra (si ya está dada de alta) o se registra (si es nueva). */
@Composable
fun EntradaPantalla(vm: AppVm) {
    // false means the sign-in tab (index 0), true the sign-up tab (index 1); switching tabs clears
    // nothing, so typed registration data remains if the user goes back and forth.
    var registro by rememberSaveable { mutableStateOf(false) }
    var celular by rememberSaveable { mutableStateOf("") }
    var codigo by rememberSaveable { mutableStateOf("") }
    var nombre by rememberSaveable { mutableStateOf("") }
    var cedula by rememberSaveable { mutableStateOf("") }
    // Starts at "taxi" so one radio button is always selected; this exact string is what registrar
    // receives under "tipo".
    var tipo by rememberSaveable { mutableStateOf("taxi") }
    var placa by rememberSaveable { mutableStateOf("") }
    var marca by rememberSaveable { mutableStateOf("") }
    var modelo by rememberSaveable { mutableStateOf("") }
    var color by rememberSaveable { mutableStateOf("") }

    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Image(
            painter = painterResource(R.drawable.logo), contentDescription = "Sí Voy",
            modifier = Modifier.size(150.dp),
        )
        Text("Conductores", style = MaterialTheme.typography.titleMedium)

        TabRow(selectedTabIndex = if (registro) 1 else 0, containerColor = Color.White, contentColor = negro) {
            Tab(selected = !registro, onClick = { registro = false },
                text = { Text("Ya estoy registrado", fontWeight = FontWeight.Bold) },
                selectedContentColor = negro, unselectedContentColor = Color.Gray)
            Tab(selected = registro, onClick = { registro = true },
                text = { Text("Soy nuevo conductor", fontWeight = FontWeight.Bold) },
                selectedContentColor = negro, unselectedContentColor = Color.Gray)
        }

        // Solo para el registro (nuevo conductor): datos de la cuenta y del vehículo.
        if (registro) {
            Campo(nombre, { nombre = it }, "Nombre completo")
            Campo(cedula, { cedula = it }, "Cédula", KeyboardType.Number)
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = tipo == "taxi", onClick = { tipo = "taxi" }); Text("Taxi")
                RadioButton(selected = tipo == "particular", onClick = { tipo = "particular" }); Text("Particular")
            RadioButton(selected = tipo == "moto", onClick = { tipo = "moto" }); Text("Moto")
            }
            // Uppercases on every change as well as hinting Characters, so pasted lowercase text
            // is still stored uppercase, e.g. "abc12d" becomes "ABC12D".
            Campo(placa, { placa = it.uppercase() }, "Placa del vehículo", mayusculas = true)
            Campo(marca, { marca = it }, "Marca")
            Campo(modelo, { modelo = it }, "Modelo")
            Campo(color, { color = it }, "Color")
        }

        // Celular + código por WhatsApp: igual para las dos pestañas.
        Campo(celular, { celular = it.filter(Char::isDigit).take(12) }, "Celular (WhatsApp)", KeyboardType.Phone)
        // The phone field above keeps only digits and at most 12 of them, so "+57 300-123" is
        // stored as "57300123"; the send button below needs at least 10 digits.
        if (!vm.codigoEnviado) {
            BotonPrincipal("Enviar código por WhatsApp", Modifier.fillMaxWidth().height(50.dp),
                habilitado = !vm.ocupado && celular.length >= 10, alPulsar = { vm.pedirCodigo(celular) })
        } else {
            Text("Te enviamos un código por WhatsApp al $celular.")
            // Digits only, cut at 6, which matches the exact length the final button requires.
            Campo(codigo, { codigo = it.filter(Char::isDigit).take(6) }, "Código de 6 dígitos", KeyboardType.Number)
            // Always true on the sign-in tab; on sign-up it needs all six text fields non-blank,
            // and whitespace-only text counts as blank. tipo is not checked because it always
            // holds a value.
            val completo = !registro || listOf(nombre, cedula, placa, marca, modelo, color).none { it.isBlank() }
            // Sign-up sends one map whose keys name each field, together with the phone and code;
            // sign-in sends only the phone and code.
            BotonPrincipal(if (registro) "Crear mi cuenta" else "Entrar", Modifier.fillMaxWidth().height(50.dp),
                habilitado = !vm.ocupado && codigo.length == 6 && completo,
                alPulsar = {
                    if (registro) vm.registrar(mapOf("celular" to celular, "codigo" to codigo, "nombre" to nombre,
                        "cedula" to cedula, "tipo" to tipo, "placa" to placa, "marca" to marca,
                        "modelo" to modelo, "color" to color))
                    else vm.entrar(celular, codigo)
                })
            // Only flips the flag back, so celular and codigo keep their values and the old code
            // reappears when the code field shows again.
            BotonSecundario("Cambiar número o reenviar código", Modifier.fillMaxWidth(),
                alPulsar = { vm.codigoEnviado = false })
        }

        // Shown under both tabs and in both stages, so an error from any view model call appears
        // here.
        MensajeError(vm.error)
        if (registro) {
            Text("Después te pediremos fotos con la cámara: selfie, vehículo, matrícula, licencia y SOAT.",
                style = MaterialTheme.typography.bodySmall)
        }
    }
}
