/*
 * Gathers the battery level, the charging state and, if asked, a current location, and posts them
 * as JSON to /api/me/status. The report runs either on the caller's thread or on a new background
 * thread. Both reporting and scheduling first check Prefs.registered, so a device that is not
 * registered sends nothing and schedules nothing.
 */
package nl.lorritec

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.BatteryManager
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Meldt de batterijstatus en desgewenst de huidige locatie aan de server. Via
 * [scheduleHeartbeat] wordt [HeartbeatWorker] periodiek ingepland.
 */
object Status {
    private const val TAG = "Status"
    private const val WORK = "status-heartbeat"

    fun battery(ctx: Context): JSONObject {
        // With a null receiver nothing gets registered; the call returns the last sticky battery
        // broadcast, or null.
        val intent = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val charging = (intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        // Integer division gives a percentage: level 45 of scale 50 gives 90. A missing level or a
        // scale of zero gives 0.
        val pct = if (level >= 0 && scale > 0) level * 100 / scale else 0
        return JSONObject().put("level", pct).put("charging", charging)
    }

    /** Rapporteert de status synchroon en geeft de gebruikte locatie terug. */
    fun reportBlocking(ctx: Context, withLocation: Boolean): Location? {
        val prefs = Prefs(ctx)
        if (!prefs.registered) return null
        val body = JSONObject().put("battery", battery(ctx))
        // The location lookup also blocks; a null result just leaves the location key out of the
        // body.
        val loc = if (withLocation) LocationReporter.currentBlocking(ctx) else null
        loc?.let {
            // The fix time is sent as an ISO-8601 instant string made from its epoch milliseconds.
            body.put("location", JSONObject().put("lat", it.latitude).put("lon", it.longitude)
                .put("accuracy", it.accuracy).put("time", Instant.ofEpochMilli(it.time).toString()))
        }
        val resp = Api.callBlocking(prefs, "POST", "/api/me/status", body)
        // A failed call is only logged, and the location is still returned to the caller.
        if (!resp.ok) Log.w(TAG, "status melden mislukt: ${resp.message}")
        return loc
    }

    fun report(ctx: Context, withLocation: Boolean) {
        // Only the application context goes to the thread, so the thread does not keep an activity
        // or service context alive.
        val app = ctx.applicationContext
        thread { reportBlocking(app, withLocation) }
    }

    /**
     * Plan de periodieke hartslag, alleen als het toestel geregistreerd is: elke 30 minuten,
     * met netwerkverbinding. Een bestaande planning blijft behouden.
     */
    fun scheduleHeartbeat(ctx: Context) {
        if (!Prefs(ctx).registered) return
        val request = PeriodicWorkRequest.Builder(HeartbeatWorker::class.java, 30, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // Because the name is fixed and the policy is KEEP, repeated calls leave an existing
        // periodic request as it is instead of adding or restarting one.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            WORK, ExistingPeriodicWorkPolicy.KEEP, request
        )
    }
}
