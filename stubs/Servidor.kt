/*
 * Backend replacement (stubs/, test class path only): the app's server on 127.0.0.1, its state in
 * memory. MockWebServer answers the REST endpoints that Api calls and Conexion's WebSocket; an
 * in-process Moquette broker takes GpsMqtt's positions. The passenger, the WhatsApp sender and the
 * payment provider are other parties: operator calls stand for them (solicitar, chatDelPasajero,
 * whatsapp, revocar, suspender). The payment stand-in answers unpaid; there are no bonus codes until
 * a test adds one. iniciar() points the app at it (system properties conductor.servidor and
 * conductor.mqtt).
 */
package stubs

import io.moquette.broker.Server
import io.moquette.broker.config.MemoryConfig
import io.moquette.broker.security.IAuthenticator
import io.moquette.broker.security.PermitAllAuthorizatorPolicy
import io.moquette.interception.AbstractInterceptHandler
import io.moquette.interception.messages.InterceptPublishMessage
import java.net.ServerSocket
import java.nio.file.Files
import java.time.OffsetDateTime
import java.util.Properties
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.MultipartReader
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource

class Servidor : ExternalResource() {
    class Lugar(val lat: Double, val lng: Double, val texto: String? = null)

    inner class Conductor(val celular: String, val datos: JSONObject) {
        val codigo = nuevoCodigo()
        var estado = "pendiente"
        val faltan = mutableListOf("selfie", "vehiculo", "matricula", "licencia", "soat")
        val documentos = mutableMapOf<String, ByteArray>()
        var saldo = 0
        val movimientos = mutableListOf<JSONObject>()
        var socket: WebSocket? = null
        var conectado = false
        var posicion: Lugar? = null
        val nombre: String get() = datos.getString("nombre")

        fun mover(etiqueta: String, monto: Int, detalle: String?) {
            saldo += monto
            movimientos.add(0, JSONObject().put("etiqueta", etiqueta).put("monto", monto).put("saldoDespues", saldo)
                .put("detalle", detalle ?: JSONObject.NULL).put("creado", OffsetDateTime.now().toString()))
        }

        fun enviar(tipo: String, j: JSONObject = JSONObject()) { socket?.send(j.put("tipo", tipo).toString()) }
    }

    inner class Servicio(
        val pasajero: String, val origen: Lugar, var destino: Lugar?, val medioPago: String,
        val unidad: String?, val cobro: Int, val expiraEnS: Int,
    ) {
        val id = servicios.size + 1
        var estado = "BUSCANDO"
        var conductor: Conductor? = null
        var motivo: String? = null
        var estrellas: Int? = null
        /** What the driver wrote to the passenger. */
        val chat = mutableListOf<String>()
        val creado: OffsetDateTime = OffsetDateTime.now()
        /** Fare in pesos: 5.000 plus 1.500 a km in a straight line, to the hundred. */
        val tarifa get() = destino?.let { 5000 + (metros(origen, it) * 1.5 / 100).roundToInt() * 100 } ?: 5000

        fun json(tipo: String) = JSONObject().put("tipo", tipo).put("servicioId", id).put("pasajero", pasajero)
            .put("origen", lugar(origen)).put("destino", lugar(destino ?: Lugar(origen.lat, origen.lng)))
            .put("medioPago", medioPago).put("sinDestino", destino == null).put("unidad", unidad ?: JSONObject.NULL)

        fun avisar() = conductor?.socket?.send(json("servicio").put("estado", estado).toString())
    }

    private class Rechazo(val codigo: Int, mensaje: String) : Exception(mensaje)

    val web = MockWebServer()
    private val broker = Server()
    val conductores = mutableListOf<Conductor>()
    private val tokens = mutableMapOf<String, Conductor>()
    private val clientesMqtt = mutableMapOf<String, Conductor>()
    val servicios = mutableListOf<Servicio>()
    /** WhatsApp stand-in: the last code sent to each number. */
    val whatsapp = mutableMapOf<String, String>()
    /** Bonus codes with their coins, each redeemable once. */
    val bonos = mutableMapOf<String, Int>()
    /** Payment provider stand-in: was this top-up paid? */
    var pagado: (referencia: String) -> Boolean = { false }
    private val recargas = mutableMapOf<String, Triple<Conductor, Int, String>>()
    var transferenciasActivas = true
    val transferenciaMinima = 10
    val transferenciaMaxima = 2000
    /** The version the operator publishes, and its installer. */
    var versionCode = 16
    val apk = ByteArray(20_000) { (it % 251).toByte() }

    val url: String get() = "http://127.0.0.1:${web.port}"

    override fun before() = iniciar()
    override fun after() = cerrar()

    fun iniciar() {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@Servidor) { responder(request) }
        }
        web.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        val puerto = ServerSocket(0).use { it.localPort }
        val config = Properties().apply {
            put("host", "127.0.0.1"); put("port", "$puerto"); put("websocket_port", "disabled")
            put("allow_anonymous", "false"); put("persistence_enabled", "false"); put("telemetry_enabled", "false")
            put("data_path", Files.createTempDirectory("broker").toString())
        }
        val autenticar = IAuthenticator { cliente, _, clave ->
            synchronized(this) { tokens[String(clave ?: ByteArray(0))]?.also { clientesMqtt[cliente] = it } != null }
        }
        broker.startServer(MemoryConfig(config), listOf(Posiciones()), null, autenticar, PermitAllAuthorizatorPolicy())
        System.setProperty("conductor.servidor", url)
        System.setProperty("conductor.mqtt", "tcp://127.0.0.1:$puerto")
    }

    fun cerrar() {
        synchronized(this) { conductores.forEach { it.socket?.close(1001, null) } }
        broker.stopServer()
        web.shutdown()
    }

    // ---- operator calls: the passenger's and the platform's side ----

    /** A passenger asks for a ride: it goes to every connected driver. */
    @Synchronized
    fun solicitar(pasajero: String, origen: Lugar, destino: Lugar?, medioPago: String = "Efectivo",
                  unidad: String? = null, cobro: Int = 5, expiraEnS: Int = 30): Int {
        val s = Servicio(pasajero, origen, destino, medioPago, unidad, cobro, expiraEnS)
        servicios.add(s)
        conductores.filter { it.conectado }.forEach { c ->
            c.socket?.send(s.json("solicitud").put("cobro", cobro).put("saldo", c.saldo).put("sinSaldo", c.saldo < cobro)
                .put("expiraEnS", expiraEnS).put("distanciaM", c.posicion?.let { metros(it, origen).roundToInt() } ?: JSONObject.NULL)
                .toString())
        }
        return s.id
    }

    @Synchronized
    fun chatDelPasajero(servicioId: Int, texto: String) {
        servicios.first { it.id == servicioId }.conductor?.enviar("chat", JSONObject().put("servicioId", servicioId).put("texto", texto))
    }

    /** Revokes every session of the driver with that number. */
    @Synchronized
    fun revocar(celular: String) {
        val c = conductores.first { it.celular == celular }
        tokens.values.removeAll { it === c }
        c.enviar("sesionInvalida")
    }

    @Synchronized
    fun suspender(celular: String) { conductores.first { it.celular == celular }.estado = "suspendido" }

    // ---- REST ----

    private fun responder(r: RecordedRequest): MockResponse = try {
        val ruta = r.requestUrl!!.encodedPath
        val cuerpo = if (r.method == "POST" && r.getHeader("Content-Type")?.startsWith("application/json") == true)
            JSONObject(r.body.readUtf8()) else JSONObject()
        when {
            ruta == "/api/app/codigo" -> {
                whatsapp[cuerpo.getString("celular")] = nuevoCodigo()
                ok(JSONObject())
            }
            ruta == "/api/app/login" -> {
                revisarCodigo(cuerpo)
                val c = conductores.find { it.celular == cuerpo.getString("celular") }
                    ?: throw Rechazo(404, "No hay una cuenta con ese número. Regístrate como nuevo conductor.")
                ok(JSONObject().put("token", nuevoToken(c)))
            }
            ruta == "/api/app/registro" -> {
                revisarCodigo(cuerpo)
                if (conductores.any { it.celular == cuerpo.getString("celular") }) throw Rechazo(409, "Ya hay una cuenta con ese número.")
                cuerpo.put("placa", cuerpo.getString("placa").uppercase())
                val c = Conductor(cuerpo.getString("celular"), cuerpo).also { conductores.add(it) }
                ok(JSONObject().put("token", nuevoToken(c)))
            }
            ruta == "/api/app/version" -> ok(JSONObject().put("versionCode", versionCode).put("apkUrl", "$url/descargas/conductor.apk"))
            ruta == "/descargas/conductor.apk" -> MockResponse().setBody(okio.Buffer().write(apk))
            ruta.startsWith("/pago/") -> MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body><h1>Pasarela de prueba</h1><p>Aquí no se cobra ningún pago.</p></body></html>")
            else -> conToken(r, ruta, cuerpo)
        }
    } catch (e: Rechazo) {
        MockResponse().setResponseCode(e.codigo).setBody(JSONObject().put("error", e.message).toString())
    }

    private fun conToken(r: RecordedRequest, ruta: String, cuerpo: JSONObject): MockResponse {
        val c = tokens[r.getHeader("Authorization")?.removePrefix("Bearer ")] ?: throw Rechazo(401, "Sesión no válida")
        return when {
            ruta == "/api/app/ws" -> MockResponse().withWebSocketUpgrade(Socket(c))
            ruta == "/api/app/perfil" -> ok(JSONObject().put("nombre", c.nombre).put("estado", c.estado).put("faltan", JSONArray(c.faltan))
                .put("tipo", c.datos.getString("tipo")).put("saldo", c.saldo).put("codigo", c.codigo))
            ruta == "/api/app/documentos" -> {
                val limite = r.getHeader("Content-Type")!!.substringAfter("boundary=")
                val partes = mutableMapOf<String, ByteArray>()
                MultipartReader(r.body, limite).use { lector ->
                    while (true) {
                        val parte = lector.nextPart() ?: break
                        partes[parte.headers["Content-Disposition"]!!.substringAfter("name=\"").substringBefore('"')] =
                            parte.body.readByteArray()
                    }
                }
                val tipo = String(partes.getValue("tipo"))
                c.documentos[tipo] = partes.getValue("file")
                c.faltan.remove(tipo)
                if (c.faltan.isEmpty() && c.estado == "pendiente") c.estado = "aprobado"
                ok(JSONObject())
            }
            ruta == "/api/app/billetera" -> ok(JSONObject().put("saldo", c.saldo).put("codigo", c.codigo)
                .put("transferencias", JSONObject().put("activas", transferenciasActivas)
                    .put("minima", transferenciaMinima).put("maxima", transferenciaMaxima))
                .put("movimientos", JSONArray(c.movimientos)))
            ruta.startsWith("/api/app/billetera/destinatario/") -> {
                val d = destinatario(c, ruta.substringAfterLast('/'))
                ok(JSONObject().put("nombre", d.nombre).put("codigo", d.codigo))
            }
            ruta == "/api/app/billetera/transferir" -> {
                val d = destinatario(c, cuerpo.getString("codigo"))
                val monto = cuerpo.getInt("monto")
                if (!transferenciasActivas) throw Rechazo(403, "Los envíos de monedas están desactivados.")
                if (monto !in transferenciaMinima..transferenciaMaxima)
                    throw Rechazo(400, "Puedes enviar entre $transferenciaMinima y $transferenciaMaxima monedas.")
                if (monto > c.saldo) throw Rechazo(400, "No tienes monedas suficientes.")
                c.mover("Envío de monedas", -monto, "A ${d.nombre}")
                d.mover("Monedas recibidas", monto, "De ${c.nombre}")
                ok(JSONObject().put("saldo", c.saldo))
            }
            ruta == "/api/app/billetera/bono" -> {
                val codigo = cuerpo.getString("codigo")
                val monedas = bonos.remove(codigo) ?: throw Rechazo(404, "Ese bono no existe o ya fue usado.")
                c.mover("Bono", monedas, codigo)
                ok(JSONObject().put("monedas", monedas).put("saldo", c.saldo))
            }
            ruta == "/api/app/recarga/opciones" -> ok(JSONObject()
                .put("proveedores", JSONArray().put(JSONObject().put("id", "pasarela").put("nombre", "Pasarela de pagos")))
                .put("montos", JSONArray(listOf(50, 100, 200, 500, 1000))).put("minimo", MINIMO_RECARGA).put("maximo", MAXIMO_RECARGA))
            ruta == "/api/app/recarga" -> {
                if (cuerpo.getString("proveedor") != "pasarela") throw Rechazo(400, "Medio de pago no disponible.")
                val monto = cuerpo.getInt("monto")
                if (monto !in MINIMO_RECARGA..MAXIMO_RECARGA) throw Rechazo(400, "Puedes comprar entre $MINIMO_RECARGA y $MAXIMO_RECARGA monedas.")
                val referencia = UUID.randomUUID().toString()
                recargas[referencia] = Triple(c, monto, "pendiente")
                ok(JSONObject().put("referencia", referencia).put("urlPago", "$url/pago/$referencia"))
            }
            ruta.startsWith("/api/app/recarga/") -> {
                val referencia = ruta.substringAfterLast('/')
                var (dueno, monto, estado) = recargas[referencia]?.takeIf { it.first === c } ?: throw Rechazo(404, "Compra no encontrada.")
                if (estado == "pendiente") {
                    estado = if (pagado(referencia)) "aprobado" else "rechazado"
                    if (estado == "aprobado") dueno.mover("Compra de monedas", monto, null)
                    recargas[referencia] = Triple(dueno, monto, estado)
                }
                ok(JSONObject().put("estado", estado).put("saldo", c.saldo))
            }
            ruta == "/api/app/historial" -> ok(JSONArray(servicios.filter { it.conductor === c }.reversed().map { s ->
                val notas = servicios.filter { it.pasajero == s.pasajero }.mapNotNull { it.estrellas }
                JSONObject().put("id", s.id).put("estado", s.estado).put("fecha", s.creado.toString())
                    .put("destino", s.destino?.texto ?: "").put("pasajero", s.pasajero)
                    .put("calificacionRecibida", JSONObject.NULL).put("tipo", "pasaje")
                    .put("pasajeroRating", if (notas.isEmpty()) 5.0 else notas.average())
                    .put("costoViaje", s.tarifa).put("costoDelivery", 0)
            }))
            ruta == "/api/app/ruta" -> ok(ruta(r.requestUrl!!.queryParameter("from")!!, r.requestUrl!!.queryParameter("to")!!))
            else -> throw Rechazo(404, "No existe $ruta")
        }
    }

    private fun ok(j: Any) = MockResponse().setHeader("Content-Type", "application/json").setBody(j.toString())

    private fun revisarCodigo(j: JSONObject) {
        val celular = j.getString("celular")
        if (whatsapp[celular] == null || whatsapp[celular] != j.getString("codigo")) throw Rechazo(400, "El código no es correcto.")
        whatsapp.remove(celular)
    }

    private fun nuevoToken(c: Conductor) = UUID.randomUUID().toString().also { tokens[it] = c }

    private fun nuevoCodigo(): String {
        while (true) {
            val codigo = (100000..999999).random().toString()
            if (conductores.none { it.codigo == codigo }) return codigo
        }
    }

    /** By 6-digit ID, or by phone: 10 digits starting with 3, or 12 starting with 573. */
    private fun destinatario(yo: Conductor, id: String): Conductor {
        val celular = when {
            id.length == 10 && id.startsWith("3") -> id
            id.length == 12 && id.startsWith("573") -> id.drop(2)
            else -> null
        }
        val d = conductores.find { if (celular != null) it.celular.takeLast(10) == celular else it.codigo == id }
            ?: throw Rechazo(404, "No encontramos un conductor con ese ID o celular.")
        if (d === yo) throw Rechazo(400, "No puedes enviarte monedas a ti mismo.")
        return d
    }

    /**
     * A route along the grid: first along the latitude, then along the longitude, with the turn
     * between the two legs; geometry as [lng, lat].
     */
    private fun ruta(desde: String, hasta: String): JSONObject {
        val (lng1, lat1) = desde.split(',').map { it.toDouble() }
        val (lng2, lat2) = hasta.split(',').map { it.toDouble() }
        val a = Lugar(lat1, lng1)
        val esquina = Lugar(lat2, lng1)
        val b = Lugar(lat2, lng2)
        val tramo1 = metros(a, esquina)
        val tramo2 = metros(esquina, b)
        val pasos = JSONArray()
        if (tramo1 >= 1 && tramo2 >= 1) {
            // Going north then east is a right turn; the sign of the cross product says which side.
            val derecha = (lat2 - lat1) * (lng2 - lng1) > 0
            pasos.put(paso(if (derecha) "Gira a la derecha" else "Gira a la izquierda", tramo1, "turn", if (derecha) "right" else "left"))
        }
        pasos.put(paso("Llegas a tu destino", if (tramo2 >= 1) tramo2 else tramo1, "arrive", null))
        val km = (tramo1 + tramo2) / 1000
        return JSONObject()
            .put("geometry", JSONObject().put("coordinates", JSONArray(listOf(a, esquina, b).map { JSONArray(listOf(it.lng, it.lat)) })))
            .put("distanceKm", (km * 10).roundToInt() / 10.0)
            .put("durationMin", ceil(km / VELOCIDAD_KMH * 60).toInt())
            .put("pasos", pasos)
    }

    private fun paso(instruccion: String, metros: Double, maniobra: String, sentido: String?) = JSONObject()
        .put("instruccion", instruccion).put("distanciaM", metros.roundToInt()).put("maniobra", maniobra)
        .put("sentido", sentido ?: JSONObject.NULL)

    // ---- live connection ----

    private inner class Socket(val c: Conductor) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) = synchronized(this@Servidor) { c.socket = webSocket }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@Servidor) {
            val j = JSONObject(text)
            val s = servicios.find { it.id == j.optInt("servicioId") }
            when (j.getString("tipo")) {
                "conectar", "desconectar" -> {
                    c.conectado = j.getString("tipo") == "conectar"
                    c.enviar("conectado", JSONObject().put("conectado", c.conectado))
                }
                "aceptar" -> when {
                    s == null || s.estado != "BUSCANDO" || s.creado.plusSeconds(s.expiraEnS.toLong()).isBefore(OffsetDateTime.now()) ->
                        c.enviar("aviso", JSONObject().put("texto", "Ese servicio ya no está disponible."))
                    c.saldo < s.cobro -> c.enviar("aviso", JSONObject().put("texto", "No tienes monedas suficientes para aceptar."))
                    else -> {
                        c.mover("Servicio aceptado", -s.cobro, "Servicio #${s.id}")
                        s.conductor = c
                        cambiar(s, "ASIGNADO")
                    }
                }
                "rechazar" -> Unit
                "calificar" -> if (s?.conductor === c) {
                    s.estrellas = j.getInt("estrellas")
                    c.enviar("calificado", JSONObject().put("servicioId", s.id))
                }
                else -> if (s?.conductor === c) when (j.getString("tipo")) {
                    "llegue" -> cambiar(s, "CONDUCTOR_LLEGO")
                    "destino" -> { s.destino = Lugar(s.origen.lat, s.origen.lng, j.getString("texto")); s.avisar() }
                    "iniciar" -> cambiar(s, "EN_VIAJE")
                    "finalizar" -> cambiar(s, "FINALIZADO")
                    "cancelar" -> { s.motivo = j.getString("motivo"); cambiar(s, "CANCELADO") }
                    "chat" -> s.chat.add(j.getString("texto"))
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = webSocket.close(1000, null).let {}
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = soltar(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) = soltar(webSocket)

        private fun soltar(webSocket: WebSocket) = synchronized(this@Servidor) { if (c.socket === webSocket) c.socket = null }
    }

    private fun cambiar(s: Servicio, estado: String) {
        s.estado = estado
        s.avisar()
    }

    /** GPS feed: each driver's last position, known by the MQTT client it authenticated. */
    private inner class Posiciones : AbstractInterceptHandler() {
        override fun getID() = "posiciones"
        override fun onSessionLoopError(error: Throwable) = Unit
        override fun onPublish(msg: InterceptPublishMessage) {
            try {
                val j = JSONObject(msg.payload.toString(Charsets.UTF_8))
                synchronized(this@Servidor) { clientesMqtt[msg.clientID]?.posicion = Lugar(j.getDouble("lat"), j.getDouble("lng")) }
            } finally {
                super.onPublish(msg)
            }
        }
    }

    companion object {
        const val MINIMO_RECARGA = 20
        const val MAXIMO_RECARGA = 5000
        const val VELOCIDAD_KMH = 30.0

        fun lugar(l: Lugar) = JSONObject().put("lat", l.lat).put("lng", l.lng).put("texto", l.texto ?: JSONObject.NULL)

        /** Great-circle distance in metres. */
        fun metros(a: Lugar, b: Lugar): Double {
            val r = Math.toRadians(1.0)
            val h = sin((b.lat - a.lat) * r / 2).let { it * it } +
                cos(a.lat * r) * cos(b.lat * r) * sin((b.lng - a.lng) * r / 2).let { it * it }
            return 6_371_000 * 2 * atan2(sqrt(h), sqrt(1 - h))
        }
    }
}
