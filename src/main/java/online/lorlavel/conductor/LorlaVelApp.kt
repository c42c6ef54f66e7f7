package online.lorlavel.conductor

import android.app.Application
import online.lorlavel.conductor.datos.Sesion
import org.osmdroid.config.Configuration

class LorlaVelApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity exists, so the session is ready at startup.
        Sesion.init(this)
        // osmdroid: User-Agent de la app y caché de mosaicos en disco.
        Configuration.getInstance().apply {
            userAgentValue = packageName
            osmdroidBasePath = cacheDir
            osmdroidTileCache = cacheDir.resolve("tiles")
        }
    }
}
