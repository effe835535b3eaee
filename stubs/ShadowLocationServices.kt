/*
 * STAND-IN for the fused location provider of Google Play services, which does not run under
 * Robolectric: a shadow of LocationServices, named in robolectric.properties, whose client answers
 * getCurrentLocation / getLastLocation with the newest fix that Android's LocationManager holds
 * (fed by Robolectric's ShadowLocationManager), and with nothing when it holds none.
 */
package nl.lorritec.stubs

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(ctx: Context): FusedLocationProviderClient =
            Proxy.newProxyInstance(FusedLocationProviderClient::class.java.classLoader,
                arrayOf(FusedLocationProviderClient::class.java)) { proxy, m, args ->
                when (m.name) {
                    "getCurrentLocation", "getLastLocation" -> Tasks.forResult(newest(ctx))
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === args?.get(0)
                    "toString" -> "FusedLocationStandIn"
                    else -> throw UnsupportedOperationException(m.name)
                }
            } as FusedLocationProviderClient

        private fun newest(ctx: Context): Location? {
            val lm = ctx.getSystemService(LocationManager::class.java)
            return lm.allProviders.mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
                .maxByOrNull { it.time }
        }
    }
}
