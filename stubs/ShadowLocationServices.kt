/*
 * Stand-in for Google Play services' fused location, a device service that Robolectric lacks (test
 * class path only): a shadow of LocationServices whose client keeps the requestLocationUpdates
 * registrations, and entregar() hands GPS fixes to their callbacks on their loopers. Tests use it with
 * @Config(shadows = [ShadowLocationServices::class], instrumentedPackages = ["com.google.android.gms.location"]).
 */
package stubs

import android.app.Activity
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        private val registros = mutableListOf<Pair<LocationCallback, Looper>>()

        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient = cliente()

        @JvmStatic @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient = cliente()

        private fun cliente() = Proxy.newProxyInstance(
            FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)
        ) { _, metodo, args ->
            when (metodo.name) {
                "requestLocationUpdates" -> registros.add(args[1] as LocationCallback to args[2] as Looper)
                "removeLocationUpdates" -> registros.removeAll { it.first === args[0] }
                "hashCode" -> return@newProxyInstance 0
                "equals" -> return@newProxyInstance false
                "toString" -> return@newProxyInstance "FusedLocationProviderClient stand-in"
            }
            Tasks.forResult<Void>(null)
        } as FusedLocationProviderClient

        /** Hands the fixes to every registered callback on its own looper's thread. */
        @JvmStatic
        fun entregar(vararg fixes: Location) {
            registros.toList().forEach { (callback, looper) ->
                val entrega = Runnable { callback.onLocationResult(LocationResult.create(fixes.toList())) }
                if (looper.isCurrentThread) entrega.run() else Handler(looper).post(entrega)
            }
        }

        @JvmStatic @Resetter
        fun reset() = registros.clear()
    }
}
