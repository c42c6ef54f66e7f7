package online.lorlavel.conductor.datos

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * WebSocket con el servidor, autorizado como Api: envía los eventos del conductor y pasa a Estado
 * lo que llega. Mientras [quiereConectado] sea true, un socket caído se vuelve a abrir.
 */
object Conexion {
    @Volatile var quiereConectado = false
    @Volatile private var ws: WebSocket? = null
    private val http = OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).build()
    private val reintentos = Executors.newSingleThreadScheduledExecutor()

    @Synchronized fun iniciar() {
        val token = Sesion.token ?: return
        if (ws != null) return
        val req = Request.Builder().url("${Api.servidor}/api/app/ws").header("Authorization", "Bearer $token").build()
        ws = http.newWebSocket(req, Oyente)
    }

    @Synchronized fun detener() {
        ws?.close(1000, null)
        ws = null
        Estado.wsActivo.value = false
        Estado.conectado.value = false
    }

    /** Un objeto JSON: {"tipo": tipo, y cada par como campo}. Antes de abrir el socket queda en cola. */
    fun enviar(tipo: String, vararg pares: Pair<String, Any>) {
        ws?.send(JSONObject(mapOf("tipo" to tipo, *pares)).toString())
    }

    private object Oyente : WebSocketListener() {
        // Under the lock: a socket may open before iniciar has stored it.
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(Conexion) {
            if (ws === webSocket) Estado.wsActivo.value = true
        }

        override fun onMessage(webSocket: WebSocket, text: String) = recibir(JSONObject(text))

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = caido(webSocket)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (response?.code == 401) Estado.sesionInvalida.value = true
            caido(webSocket)
        }
    }

    /** Only the current socket counts: one closed by detener or already replaced is ignored. */
    @Synchronized private fun caido(socket: WebSocket) {
        if (ws !== socket) return
        ws = null
        Estado.wsActivo.value = false
        if (quiereConectado) reintentos.schedule({ if (quiereConectado) iniciar() }, 3, TimeUnit.SECONDS)
    }

    private fun recibir(j: JSONObject) {
        when (j.getString("tipo")) {
            "conectado" -> Estado.conectado.value = j.getBoolean("conectado")
            "solicitud" -> Estado.solicitud.value = Solicitud(
                servicioId = j.getInt("servicioId"),
                pasajero = j.getString("pasajero"),
                origen = punto(j.getJSONObject("origen")),
                destino = punto(j.getJSONObject("destino")),
                medioPago = j.getString("medioPago"),
                distanciaM = if (j.isNull("distanciaM")) null else j.getInt("distanciaM"),
                expiraEnS = j.getInt("expiraEnS"),
                recibidaMs = System.currentTimeMillis(),
                saldo = j.getInt("saldo"),
                cobro = j.getInt("cobro"),
                sinSaldo = j.getBoolean("sinSaldo"),
                sinDestino = j.optBoolean("sinDestino"),
                unidad = texto(j, "unidad"),
            )
            "servicio" -> {
                val s = ServicioActivo(
                    servicioId = j.getInt("servicioId"),
                    estado = j.getString("estado"),
                    pasajero = j.getString("pasajero"),
                    origen = punto(j.getJSONObject("origen")),
                    destino = punto(j.getJSONObject("destino")),
                    medioPago = j.getString("medioPago"),
                    sinDestino = j.optBoolean("sinDestino"),
                    unidad = texto(j, "unidad"),
                )
                Estado.solicitud.value = null
                if (Estado.servicio.value?.servicioId != s.servicioId) Estado.chat.value = emptyList()
                if (s.estado == "FINALIZADO") Estado.porCalificar.value = s.servicioId to s.pasajero
                Estado.servicio.value = if (s.estado == "FINALIZADO" || s.estado == "CANCELADO") null else s
            }
            "calificado" -> Estado.porCalificar.value = null
            "chat" -> Estado.chat.value = Estado.chat.value + MensajeChat(propio = false, texto = j.getString("texto"))
            "aviso" -> Estado.aviso.value = j.getString("texto")
            "sesionInvalida" -> Estado.sesionInvalida.value = true
        }
    }

    private fun punto(o: JSONObject) = Punto(o.getDouble("lat"), o.getDouble("lng"), texto(o, "texto"))

    /** A JSON null or a missing field is null, not the text "null". */
    private fun texto(o: JSONObject, campo: String) = if (o.isNull(campo)) null else o.getString(campo)
}
