package online.lorlavel.conductor.ui

import android.graphics.Color
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import online.lorlavel.conductor.R
import online.lorlavel.conductor.datos.Punto
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.CopyrightOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * A blank value selects OpenStreetMap tiles instead of Mapbox.
 */
private const val MAPBOX_TOKEN = "YOUR_MAPBOX_TOKEN"

/**
 * Mapa OpenStreetMap embebido (osmdroid). Muestra la ruta, la
 * recogida/destino y la posición propia (marcador con la miniatura del
 * vehículo si se conoce su tipo; si no, pin) + cámara que la sigue.
 */
@Composable
fun MapaOsm(
    modifier: Modifier,
    posicion: Punto?,
    recogida: Punto? = null,
    destino: Punto? = null,
    centrar: Boolean = true,
    ruta: List<Punto>? = null,
    /** Si viene (`"moto"`/`"taxi"`/`"particular"`) dibuja la miniatura propia
     *  en la posición y la rota con [rotacion]. */
    tipoVehiculo: String? = null,
    /** Ángulo en grados de la orientación del vehículo. Solo se usa si
     *  [tipoVehiculo] corresponde a una miniatura. */
    rotacion: Float = 0f,
) {
    val contexto = LocalContext.current
    // Teselas de Mapbox (@2x) si hay llave; si no, OpenStreetMap de respaldo.
    val mapbox = MAPBOX_TOKEN.isNotBlank()
    // Created once per composition; recompositions only run update, which rebuilds the overlays.
    val mapa = remember {
        MapView(contexto).apply {
            setTileSource(if (mapbox) MapboxTiles(MAPBOX_TOKEN) else TileSourceFactory.MAPNIK)
            setTilesScaledToDpi(true)
            // Atribución de los datos.
            overlays.add(CopyrightOverlay(contexto))
            setMultiTouchControls(true)
            controller.setZoom(16.0)
            controller.setCenter(GeoPoint(6.2442, -75.5812))
        }
    }
    // Ciclo de vida del View: pausar/reanudar y liberar recursos al salir.
    DisposableEffect(Unit) {
        mapa.onResume()
        onDispose { mapa.onPause(); mapa.onDetach() }
    }
    // update clears every overlay, including the attribution added at creation, so it is added
    // back on each pass.
    AndroidView(
        modifier = modifier.clipToBounds(), // recorta el mapa a sus límites
        factory = { mapa },
        update = { vista ->
            vista.overlays.clear()
            vista.overlays.add(CopyrightOverlay(contexto)) // atribución
            // Ruta trazada: borde negro y línea amarilla.
            if (!ruta.isNullOrEmpty() && ruta.size > 1) {
                // Only drawn with two or more points. The wider black line goes first, so the
                // yellow one on top leaves a 3.5 px edge on each side.
                val pts = ruta.map { p -> GeoPoint(p.lat, p.lng) }
                vista.overlays.add(Polyline(vista).apply {
                    setPoints(pts)
                    outlinePaint.apply { color = Color.BLACK; strokeWidth = 18f }
                })
                vista.overlays.add(Polyline(vista).apply {
                    setPoints(pts)
                    outlinePaint.apply { color = amarillo.toArgb(); strokeWidth = 11f }
                })
            }
            if (recogida != null) marcar(vista, recogida, "Recogida")
            if (destino != null) marcar(vista, destino, "Destino")
            posicion?.let { p ->
                val icono = tipoVehiculo?.let {
                    // An unknown type gives null and falls back to the plain pin.
                    when (it) {
                        "moto" -> R.drawable.veh_moto
                        "taxi" -> R.drawable.veh_taxi
                        "particular" -> R.drawable.veh_particular
                        else -> null
                    }
                }
                if (icono != null) {
                    // Miniatura del vehículo, centrada, plana y rotada según [rotacion].
                    vista.overlays.add(Marker(vista).apply {
                        position = GeoPoint(p.lat, p.lng)
                        title = "Tú"
                        this.icon = ContextCompat.getDrawable(contexto, icono)
                        // A centered anchor makes the icon turn around the position; the pin
                        // anchors at its tip instead.
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                        // The icon turns with the map instead of staying upright on screen.
                        setFlat(true)
                        // osmdroid rotates markers counter-clockwise, so negating makes rotacion
                        // turn the icon clockwise.
                        setRotation(-rotacion)
                    })
                } else {
                    marcar(vista, p, "Tú") // pin sin dibujo de vehículo
                }
                // Runs on every update, so the camera keeps following while centrar is true.
                if (centrar) vista.controller.animateTo(GeoPoint(p.lat, p.lng))
            }
            vista.invalidate()
        },
    )
}

private fun marcar(vista: MapView, p: Punto, titulo: String) {
    vista.overlays.add(Marker(vista).apply {
        position = GeoPoint(p.lat, p.lng)
        title = titulo
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
    })
}
