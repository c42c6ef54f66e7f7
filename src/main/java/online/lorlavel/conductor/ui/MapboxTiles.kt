/*
 * Supplies osmdroid with Mapbox raster tiles; the base class carries the name, zoom range 0–22,
 * tile size and attribution, and only each tile's URL is built here.
 */
package online.lorlavel.conductor.ui

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

/** Teselas raster de Mapbox @2x, pedidas con la llave [token]. */
class MapboxTiles(private val token: String) : OnlineTileSourceBase(
    "MapboxStreets",
    0, 22,
    256,
    "",
    arrayOf(
        "https://api.mapbox.com/styles/v1/mapbox/streets-v12/tiles/256/"
    ),
    "© Mapbox © OpenStreetMap",
) {
    override fun getTileURLString(pTileIndex: Long): String =
        baseUrl + MapTileIndex.getZoom(pTileIndex) + "/" +
            MapTileIndex.getX(pTileIndex) + "/" + MapTileIndex.getY(pTileIndex) +
            "@2x?access_token=" + token
}
