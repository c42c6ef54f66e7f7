/*
 * Keeps a foreground location service running while the driver is connected. onStartCommand always
 * posts the ongoing notification. Only on the first start does it open the Conexion session,
 * request fused location updates and begin collecting Estado.solicitud. Each fix writes
 * Estado.posicion on the main thread and is published through GpsMqtt on one background thread. A
 * non-null request starts a looping ringtone, vibration and a full-screen notification, and null
 * stops them. onDestroy tears all of this down before the coroutine scope is cancelled.
 */
package online.lorlavel.conductor.servicio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

import online.lorlavel.conductor.MainActivity
import online.lorlavel.conductor.datos.Conexion
import online.lorlavel.conductor.datos.Estado
import online.lorlavel.conductor.datos.GpsMqtt
import online.lorlavel.conductor.datos.Punto

/**
 * Servicio en primer plano mientras el conductor está conectado.
 * Al iniciar conecta la sesión, pide actualizaciones de GPS y vigila
 * las solicitudes de servicio para avisar con sonido, vibración y notificación.
 */
class TrabajoService : Service() {

    /**
     * The main dispatcher keeps notification and alert calls on the main thread. SupervisorJob
     * keeps a failing child from cancelling the scope. The scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * A single thread keeps publishes in arrival order and off the main thread, and it runs the
     * queued cerrar only after earlier publishes.
     */
    private val hiloGps = Executors.newSingleThreadExecutor()

    /**
     * Every startForegroundService call reaches onStartCommand again on the same instance, so this
     * flag stops the session, location and collector from being set up twice.
     */
    private var iniciado = false
    private val gps = GpsMqtt()
    private val ubicacion: FusedLocationProviderClient by lazy { LocationServices.getFusedLocationProviderClient(this) }
    /**
     * Kept so that detenerAlerta can stop it and iniciarAlerta can tell whether it is already
     * playing.
     */
    private var ringtone: Ringtone? = null

    private val callback = object : LocationCallback() {
        override fun onLocationResult(r: LocationResult) {
            val loc = r.lastLocation ?: return
            // Position is always updated. Heading needs speed above 1.5 m/s, about 5.4 km/h, so a
            // standing fix keeps the last heading.
            Estado.posicion.value = Punto(loc.latitude, loc.longitude)
            // Rumbo desde el GPS: solo en movimiento se usa el bearing del fix.
            if (loc.hasBearing() && loc.speed > 1.5f) Estado.rumbo.value = loc.bearing
            // The callback runs on the main looper, so publicar is handed off to avoid making the
            // main thread wait on it.
            hiloGps.execute {
                gps.publicar(loc.latitude, loc.longitude)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        crearCanales()
        // startForeground is called on every start command, because startForegroundService
        // requires it soon after each call.
        val notif = notificacionFija()
        // Desde API 29 se declara el tipo de servicio en primer plano (ubicación).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID_FIJA, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(ID_FIJA, notif)
        }
        if (!iniciado) {
            iniciado = true
            Conexion.quiereConectado = true
            Conexion.iniciar()
            Conexion.enviar("conectar")
            pedirUbicacion()
            vigilarSolicitudes()
        }
        // After the system kills the process, START_STICKY recreates the service with a null
        // intent, which is fine because the intent is never read.
        return START_STICKY
    }

    private fun pedirUbicacion() {
        // Asks for high-accuracy fixes about every 5 s, and accepts them as often as every 3 s
        // when they come sooner.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5_000)
            .setMinUpdateIntervalMillis(3_000).build()
        // Using the main looper means the callback writes Estado on the main thread.
        ubicacion.requestLocationUpdates(req, callback, Looper.getMainLooper())
    }

    private fun vigilarSolicitudes() {
        scope.launch {
            Estado.solicitud.collectLatest { sol ->
                val nm = getSystemService(NotificationManager::class.java)
                // A null value clears the alert and its notification. For example, a request
                // followed by null starts the sound and then stops it and removes the
                // notification.
                if (sol == null) {
                    detenerAlerta()
                    nm.cancel(ID_SOLICITUD)
                } else {
                    iniciarAlerta()
                    // The same ID replaces the previous request's notification. iniciarAlerta
                    // returns early while the tone is still playing, so a new request does not
                    // restart the sound.
                    nm.notify(ID_SOLICITUD, notificacionSolicitud(sol.pasajero, sol.distanciaM))
                }
            }
        }
    }

    private fun abrirApp(): PendingIntent {
        val i = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT gives both notifications the same PendingIntent.
        // FLAG_IMMUTABLE is mandatory from API 31.
        return PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun notificacionFija(): Notification =
        NotificationCompat.Builder(this, CANAL_FIJO)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Sí Voy · Conectado")
            .setContentText("Recibiendo servicios. Compartiendo tu ubicación.")
            .setOngoing(true).setContentIntent(abrirApp())
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()

    fun notificacionSolicitud(pasajero: String, distanciaM: Int?): Notification {
        // For example, 850 gives "850 m" and 2345 gives "2.3 km", using the default locale's
        // decimal separator. A null distance shows only the passenger.
        val texto = pasajero + (distanciaM?.let {
            val dist = if (it >= 1000) "%.1f km".format(it / 1000.0) else "$it m"
            " · a $dist de ti"
        } ?: "")
        return NotificationCompat.Builder(this, CANAL_SOLICITUD)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("🚕 Nuevo servicio").setContentText(texto)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true).setContentIntent(abrirApp())
            .setFullScreenIntent(abrirApp(), true)
            .build()
    }

    private fun crearCanales() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CANAL_FIJO, "Conectado", NotificationManager.IMPORTANCE_LOW).apply { description = "Indica que estás disponible y compartiendo ubicación" })
        // The request channel is silent and does not vibrate, because iniciarAlerta supplies its
        // own looping tone and vibration.
        nm.createNotificationChannel(NotificationChannel(CANAL_SOLICITUD, "Solicitudes de servicio", NotificationManager.IMPORTANCE_HIGH).apply { setSound(null, null); enableVibration(false); description = "Avisos de nuevos servicios" })
    }

    /**
     * Reproduce el tono de llamada en bucle y vibra hasta que se detiene la alerta.
     * Si el tono ya está sonando no hace nada.
     */
    internal fun iniciarAlerta() {
        if (ringtone?.isPlaying == true) return
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ringtone = RingtoneManager.getRingtone(this, uri)?.apply {
            audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // isLooping exists only from API 28. On older versions the tone plays once while the
            // vibration keeps repeating.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
            play()
        }
        // The pattern is 0 ms delay, 600 ms on and 400 ms off. Repeat index 0 restarts it from the
        // beginning until cancel.
        vibrador().vibrate(VibrationEffect.createWaveform(longArrayOf(0, 600, 400), 0))
    }

    internal fun detenerAlerta() {
        // Cleared so that the next iniciarAlerta builds a fresh tone.
        ringtone?.stop(); ringtone = null
        vibrador().cancel()
    }

    private fun vibrador(): Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            getSystemService(VibratorManager::class.java).defaultVibrator
        else @Suppress("DEPRECATION") getSystemService(VIBRATOR_SERVICE) as Vibrator

    override fun onDestroy() {
        detenerAlerta()
        // Updates are removed before the executor shuts down, because a later callback could not
        // queue its publish after shutdown.
        ubicacion.removeLocationUpdates(callback)
        Conexion.quiereConectado = false
        Conexion.enviar("desconectar")
        Conexion.detener()
        hiloGps.execute { gps.cerrar() }   // se cierra en su hilo, fuera del main
        // Queued publishes and cerrar still run, but no new tasks are accepted.
        hiloGps.shutdown()
        // The request notification is separate from the foreground one, so it is cancelled
        // explicitly.
        getSystemService(NotificationManager::class.java).cancel(ID_SOLICITUD)
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val ID_FIJA = 1
        private const val ID_SOLICITUD = 2
        private const val CANAL_FIJO = "trabajo"
        private const val CANAL_SOLICITUD = "solicitudes"

        /**
         * ContextCompat falls back to startService below API 26. onStartCommand then calls
         * startForeground as required.
         */
        fun iniciar(ctx: Context) = ContextCompat.startForegroundService(ctx, Intent(ctx, TrabajoService::class.java))
        fun detener(ctx: Context) {
            // Stopping the service leads to onDestroy, which ends the session and location
            // sharing.
            ctx.stopService(Intent(ctx, TrabajoService::class.java))
        }
    }
}
