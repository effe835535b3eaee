package nl.lorritec

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Haalt een verse GPS-plek op en meldt die bij de server. */
object LocationReporter {
    private const val TAG = "LocationReporter"

    fun hasPermission(ctx: Context) =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** Vraagt de telefoon om een verse locatie te maken en wacht daarop.
     *  Mag NIET vanuit de hoofdthread (GPS duurt soms). */
    fun currentBlocking(ctx: Context): Location? {
        if (!hasPermission(ctx)) return null
        val client = LocationServices.getFusedLocationProviderClient(ctx)
        // Eerst een verse fix; lukt dat niet, dan de laatst bekende locatie.
        val fresh = try {
            // Tasks.await throws on the main thread and can block here for up to 12 s.
            Tasks.await(
                client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null),
                12, TimeUnit.SECONDS
            )
        } catch (e: Exception) {
            Log.w(TAG, "actuele locatie mislukt", e); null
        }
        // If there is no fresh fix, try the last known location for at most 3 s more, about 15 s
        // in the worst case. Any failure gives null.
        return fresh ?: runCatching {
            Tasks.await(client.lastLocation, 3, TimeUnit.SECONDS)
        }.getOrNull()
    }

    /** Bepaalt plus direct doorgeven. Alleen vanuit een worker-thread. */
    fun reportBlocking(ctx: Context): Location? = Status.reportBlocking(ctx, true)

    /** Zoals [reportBlocking], maar op de achtergrond, voor knoppen en resume. */
    fun report(ctx: Context) {
        // The application context is used so the thread does not hold on to the activity.
        val app = ctx.applicationContext
        thread { reportBlocking(app) }
    }
}
