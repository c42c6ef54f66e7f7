package online.lorlavel.conductor.util

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * Acciones con el sistema del celular que el chofer puede disparar desde la app.
 *
 * - [navegar]: abre Google Maps (o cualquier app de mapas disponible) a un destino.
 * - sobre las **optimizaciones de batería**: consultar si la app está excluida, pedir la
 *   exclusión y abrir la pantalla propia del fabricante cuando se la conoce.
 */
object Sistema {

    // ── Navegación ──────────────────────────────────────────────────────────

    fun navegar(ctx: Context, lat: Double, lng: Double) {
        // `google.navigation:` arranca directo la navegación en Google Maps; si no está instalada
        // cae al `geo:` que deja a cualquier app de mapas decidir.
        val destino = "$lat,$lng"
        val gmaps = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$destino"))
            .setPackage("com.google.android.apps.maps")
        val generico = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$destino"))

        // Google Maps is used only if it resolves; otherwise the geo: intent lets the system pick
        // any map app or show a chooser.
        val intent = if (gmaps.resolveActivity(ctx.packageManager) != null) gmaps else generico
        try {
            // NEW_TASK is required because ctx may be a non-Activity context.
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            // No hay ninguna app de mapas instalada.
        }
    }

    /** Abre una URL en el navegador (o en la app que corresponda: YouTube, PDFs, etc.). */
    fun abrirEnlace(ctx: Context, url: String) {
        // Any failure, such as no app for the scheme, is swallowed and nothing is reported to the
        // caller.
        runCatching {
            ctx.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }

    // ── Optimizaciones de batería ───────────────────────────────────────────

    fun sinOptimizacionDeBateria(ctx: Context): Boolean {
        val pm = ctx.getSystemService(PowerManager::class.java)
        // True means the app is already exempt, so there's nothing to request.
        return pm.isIgnoringBatteryOptimizations(ctx.packageName)
    }

    /**
     * Pide la exclusión **directa** de las optimizaciones de batería (el diálogo del sistema, de
     * un tap). Si no se puede abrir, se muestra la pantalla general de ajustes.
     */
    fun pedirExcluirBateria(ctx: Context) {
        val directo = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${ctx.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // The fallback opens the general list, where the user has to find the app by hand.
        val conSistema = runCatching { ctx.startActivity(directo) }
        if (conSistema.isFailure) {
            // If this also fails, nothing is shown and no error reaches the caller.
            runCatching {
                ctx.startActivity(
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }

    /**
     * Intenta abrir la pantalla de ajustes propia del fabricante (Xiaomi, Samsung, Huawei,
     * OPPO, Vivo). Devuelve el nombre del fabricante si se pudo abrir; si no hay pantalla
     * conocida o falla, devuelve `null`.
     */
    fun abrirAjustesDelFabricante(ctx: Context): String? {
        for ((nombre, componente) in AJUSTES_FABRICANTE) {
            // Case is ignored, so "samsung" or "SAMSUNG" match the same entry.
            if (!Build.MANUFACTURER.equals(nombre, ignoreCase = true)) continue
            val probado = runCatching {
                ctx.startActivity(Intent().setComponent(componente).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            // If the component is missing on this device, startActivity throws and the loop keeps
            // looking. The result is null when nothing opened.
            if (probado.isSuccess) return nombre
        }
        return null
    }

    // Pantalla de ajustes de cada fabricante, según Build.MANUFACTURER.
    private val AJUSTES_FABRICANTE = listOf(
        "Xiaomi" to ComponentName(
            "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"
        ),
        "Samsung" to ComponentName(
            "com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"
        ),
        "Huawei" to ComponentName(
            "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"
        ),
        "OPPO" to ComponentName(
            "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"
        ),
        "Vivo" to ComponentName(
            "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
        )
    )
}
