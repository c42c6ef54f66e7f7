package online.lorlavel.conductor.datos

import java.net.URI
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject

/**
 * Posición del conductor por MQTT (Eclipse Paho), con el token de la sesión como credencial. Se
 * conecta con la primera publicación; un fallo se descarta y el fix siguiente lo vuelve a intentar.
 */
class GpsMqtt {
    private var cliente: MqttClient? = null

    /** Broker: la propiedad "conductor.mqtt", o el host del servidor. */
    private val broker get() = System.getProperty("conductor.mqtt") ?: "ssl://${URI(Api.servidor).host}:8883"

    fun publicar(lat: Double, lng: Double) {
        runCatching {
            val c = cliente ?: MqttClient(broker, MqttClient.generateClientId(), MemoryPersistence()).also {
                it.connect(MqttConnectOptions().apply {
                    userName = "conductor"
                    password = Sesion.token.orEmpty().toCharArray()
                    isAutomaticReconnect = true
                })
                cliente = it
            }
            c.publish(TEMA, JSONObject(mapOf("lat" to lat, "lng" to lng)).toString().toByteArray(), 0, false)
        }
    }

    fun cerrar() {
        runCatching { cliente?.disconnect(); cliente?.close() }
        cliente = null
    }

    companion object {
        const val TEMA = "conductores/posicion"
    }
}
