/*
 * Wraps the driver app's backend HTTP API as a singleton. Each public suspend function builds a
 * request, sends it through llamar and turns the JSON reply into the app's data classes. llamar
 * runs on the IO dispatcher and attaches the Sesion token when asked. It turns non-success replies
 * and I/O failures into ApiError, but a reply missing a required field still throws JSONException
 * from the getX calls. The base address is read again on every call, and the code, registration,
 * login and version calls go without a token.
 */
package online.lorlavel.conductor.datos

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object Api {
    /**
     * The 90-second write timeout bounds how long a request body, such as the multipart image sent
     * by subirDocumento, may take to upload.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .build()

    private val JSON = "application/json".toMediaType()

    /** Dirección del servidor; la propiedad del sistema "conductor.servidor" la cambia. */
    val servidor: String get() = System.getProperty("conductor.servidor") ?: "https://backend.example"

    /**
     * Returns the raw body text of a successful reply; callers parse it themselves.
     */
    private suspend fun llamar(ruta: String, cuerpo: RequestBody? = null, conToken: Boolean = true): String =
        withContext(Dispatchers.IO) {
            val b = Request.Builder().url("$servidor$ruta")
            // With no token in Sesion the request is sent without an Authorization header rather
            // than failing here.
            if (conToken) Sesion.token?.let { b.header("Authorization", "Bearer $it") }
            // A body always means POST and no body means GET; no other HTTP method is used.
            if (cuerpo != null) b.post(cuerpo) else b.get()
            try {
                // use closes the response after its body is read into a string.
                http.newCall(b.build()).execute().use { r ->
                    val texto = r.body?.string().orEmpty()
                    if (!r.isSuccessful) {
                        // runCatching covers error bodies that are not JSON: a 502 with an HTML
                        // page gives an empty message, so the error reads "Error 502".
                        val msg = runCatching { JSONObject(texto).optString("error") }.getOrDefault("")
                        throw ApiError(if (msg.isNullOrBlank()) "Error ${r.code}" else msg, r.code)
                    }
                    texto
                }
            } catch (e: IOException) {
                throw ApiError("Sin conexión con el servidor. Revisa tu internet.")
            }
        }

    /**
     * mapOf keeps only the last value when a key is repeated, so duplicate pairs collapse to one
     * field.
     */
    private fun json(vararg pares: Pair<String, Any>) =
        JSONObject(mapOf(*pares)).toString().toRequestBody(JSON)

    // ---- autenticación y perfil ----

    suspend fun pedirCodigo(celular: String) {
        llamar("/api/app/codigo", json("celular" to celular), conToken = false)
    }

    suspend fun registro(datos: Map<String, String>): String {
        val body = JSONObject(datos).toString().toRequestBody(JSON)
        // The reply must contain "token"; otherwise getString throws JSONException instead of
        // ApiError.
        return JSONObject(llamar("/api/app/registro", body, conToken = false)).getString("token")
    }

    suspend fun login(celular: String, codigo: String): String {
        val r = llamar("/api/app/login", json("celular" to celular, "codigo" to codigo), conToken = false)
        return JSONObject(r).getString("token")
    }

    suspend fun perfil(): Perfil {
        val j = JSONObject(llamar("/api/app/perfil"))
        // tipo falls back to "particular", saldo to 0 and codigo to an empty string when absent,
        // while nombre, estado and faltan are required.
        return Perfil(
            nombre = j.getString("nombre"),
            estado = j.getString("estado"),
            faltan = j.getJSONArray("faltan").let { a -> List(a.length()) { a.getString(it) } },
            tipo = j.optString("tipo", "particular"),
            saldo = j.optInt("saldo"),
            codigo = j.optString("codigo"),
        )
    }

    /** Saldo, código, límites de transferencia y movimientos de la billetera. */
    suspend fun billetera(): DatosBilletera {
        val j = JSONObject(llamar("/api/app/billetera"))
        val a = j.getJSONArray("movimientos")
        val t = j.getJSONObject("transferencias")
        // The transferencias object is required, but inside it activas defaults to true and both
        // limits default to 0.
        return DatosBilletera(
            saldo = j.getInt("saldo"),
            codigo = j.getString("codigo"),
            transferenciasActivas = t.optBoolean("activas", true),
            minimo = t.optInt("minima"),
            maximo = t.optInt("maxima"),
            movimientos = List(a.length()) { i ->
                a.getJSONObject(i).let { m ->
                    val detalle = m.optString("detalle")
                    // org.json's optString yields the text "null" for a JSON null, so both that
                    // and a blank value become a null detalle.
                    Movimiento(
                        etiqueta = m.getString("etiqueta"),
                        monto = m.getInt("monto"),
                        saldoDespues = m.getInt("saldoDespues"),
                        detalle = detalle.takeIf { d -> d.isNotBlank() && d != "null" },
                        creado = m.optString("creado"),
                    )
                }
            },
        )
    }

    /** Nombre y código de la cuenta destino de una transferencia. */
    suspend fun destinatario(codigo: String): Destinatario {
        // Solo se envían los dígitos del código.
        val limpio = codigo.filter { it.isDigit() }
        // Filtering keeps only digits, so "12-34 5" is sent as "12345".
        val j = JSONObject(llamar("/api/app/billetera/destinatario/$limpio"))
        return Destinatario(j.getString("nombre"), j.getString("codigo"))
    }

    /** Transfiere `monto` a la cuenta con ese código. Devuelve el nuevo saldo. */
    suspend fun transferir(codigo: String, monto: Int): Int {
        // Unlike destinatario, the code is sent exactly as given, without stripping non-digits.
        val r = llamar("/api/app/billetera/transferir", json("codigo" to codigo, "monto" to monto))
        return JSONObject(r).getInt("saldo")
    }

    /**
     * The pair holds the coins credited first and the resulting balance second.
     */
    suspend fun canjearBono(codigo: String): Pair<Int, Int> {
        val r = llamar("/api/app/billetera/bono", json("codigo" to codigo))
        val j = JSONObject(r)
        return j.getInt("monedas") to j.getInt("saldo")
    }

    suspend fun subirDocumento(tipo: String, archivo: File) {
        // The file part is always labeled image/jpeg, whatever the file holds.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("tipo", tipo)
            .addFormDataPart("file", archivo.name, archivo.asRequestBody("image/jpeg".toMediaType()))
            .build()
        llamar("/api/app/documentos", body, conToken = true)
    }

    // ---- ruta ----

    suspend fun ruta(desde: Punto, hasta: Punto): RutaApp {
        // The query puts each point's lng before its lat, while each returned coordinate pair is
        // passed to Punto with index 1 first and index 0 second.
        val j = JSONObject(llamar("/api/app/ruta?from=${desde.lng},${desde.lat}&to=${hasta.lng},${hasta.lat}"))
        val coords = j.getJSONObject("geometry").getJSONArray("coordinates")
        // When pasos is absent the list size is 0, so the lambda never runs and pasosA!! is only
        // reached when the array exists.
        val pasosA = j.optJSONArray("pasos")
        return RutaApp(
            puntos = List(coords.length()) { i ->
                Punto(coords.getJSONArray(i).getDouble(1), coords.getJSONArray(i).getDouble(0))
            },
            distanciaKm = j.getDouble("distanceKm"),
            duracionMin = j.getInt("durationMin"),
            pasos = List(pasosA?.length() ?: 0) { i ->
                val s = pasosA!!.getJSONObject(i)
                // isNull is also true for a missing key, so sentido is null both when absent and
                // when explicitly null.
                PasoRuta(
                    instruccion = s.getString("instruccion"),
                    distanciaM = s.optInt("distanciaM"),
                    maniobra = s.optString("maniobra"),
                    sentido = if (s.isNull("sentido")) null else s.optString("sentido"),
                )
            },
        )
    }

    // ---- recargas ----

    suspend fun opcionesRecarga(): OpcionesRecarga {
        val j = JSONObject(llamar("/api/app/recarga/opciones"))
        val prov = j.getJSONArray("proveedores")
        val mon = j.getJSONArray("montos")
        // proveedores, montos, minimo and maximo are all required; any missing one throws
        // JSONException.
        return OpcionesRecarga(
            proveedores = List(prov.length()) { i ->
                Proveedor(prov.getJSONObject(i).getString("id"), prov.getJSONObject(i).getString("nombre"))
            },
            montos = List(mon.length()) { mon.getInt(it) },
            minimo = j.getInt("minimo"),
            maximo = j.getInt("maximo"),
        )
    }

    suspend fun iniciarRecarga(proveedor: String, monto: Int): Recarga {
        val j = JSONObject(llamar("/api/app/recarga", json("proveedor" to proveedor, "monto" to monto)))
        return Recarga(j.getString("referencia"), j.getString("urlPago"))
    }

    /** Verifica el estado. Devuelve (estado, saldo). */
    suspend fun estadoRecarga(referencia: String): Pair<String, Int> {
        val j = JSONObject(llamar("/api/app/recarga/$referencia"))
        // The pair holds the recharge state first and the balance second.
        return j.getString("estado") to j.getInt("saldo")
    }

    /** Historial de viajes del conductor. */
    suspend fun historial(): List<ItemHistorial> {
        // Unlike the other replies, the history body is a top-level JSON array.
        val a = JSONArray(llamar("/api/app/historial"))
        return List(a.length()) { i ->
            val v = a.getJSONObject(i)
            // calificacionRecibida becomes null when missing or null, while a missing
            // pasajeroRating comes back as NaN from optDouble.
            ItemHistorial(
                id = v.getInt("id"),
                estado = v.getString("estado"),
                fecha = v.optString("fecha"),
                destino = v.optString("destino"),
                pasajero = v.optString("pasajero"),
                calificacionRecibida = if (v.isNull("calificacionRecibida")) null else v.getInt("calificacionRecibida"),
                tipo = v.optString("tipo"),
                pasajeroRating = v.optDouble("pasajeroRating"),
                costoViaje = v.optInt("costoViaje"),
                costoDelivery = v.optInt("costoDelivery"),
            )
        }
    }

    /** (versionCode vigente, url de la APK o null). */
    suspend fun version(): Pair<Int, String?> {
        val j = JSONObject(llamar("/api/app/version", conToken = false))
        // A blank apkUrl or the text "null" that optString gives for a JSON null both become a
        // null URL.
        return j.getInt("versionCode") to j.optString("apkUrl").takeIf { it.isNotBlank() && it != "null" }
    }
}
