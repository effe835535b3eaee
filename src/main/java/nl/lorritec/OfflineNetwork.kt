/*
 * Takes part in an offline finding network by deriving a rotating 8-byte ID from the device key
 * and reporting other devices' IDs together with the current location. apply stops any running
 * low-power BLE scan and restarts it only when the user opted in, is registered and holds every
 * permission, with results delivered as broadcasts to SightingReceiver. handle takes those
 * results, drops its own ID and recently reported IDs, and updates a JSON sighting log kept in
 * Prefs between calls. It then posts the remaining IDs with one location fix.
 */
package nl.lorritec

import android.Manifest
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import androidx.core.content.ContextCompat
import java.security.MessageDigest
import java.time.Instant
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object OfflineNetwork {
    private const val TAG = "OfflineNetwork"

    /**
     * BLUETOOTH_SCAN exists only from Android 12, while fine location is listed on every version;
     * hasPermissions requires all entries to be granted.
     */
    val PERMISSIONS: Array<String> = buildList {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(Manifest.permission.BLUETOOTH_SCAN)
        }
        add(Manifest.permission.ACCESS_FINE_LOCATION)
    }.toTypedArray()

    fun hasPermissions(ctx: Context): Boolean =
        PERMISSIONS.all {
            ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
        }

    const val MANUFACTURER_ID = 0xFFFF

    /**
     * Fifteen-minute windows, for eid and msUntilNextWindow alike.
     */
    const val EID_WINDOW_S: Long = 900

    private const val REPORT_EVERY_MS: Long = 5L * 60 * 1000

    private fun pendingIntent(ctx: Context): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, 7,
            Intent(ctx, SightingReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )

    // Rotating 8-byte ID: HMAC over the time window, keyed with the hex SHA-256 of the device key.
    fun eid(ctx: Context, window: Long = System.currentTimeMillis() / 1000 / EID_WINDOW_S): ByteArray {
        // The HMAC key is the 64-character lowercase hex text of the digest, not the raw 32 bytes,
        // so anyone matching these IDs must encode it the same way.
        val master = MessageDigest.getInstance("SHA-256")
            .digest(Prefs(ctx).deviceKey.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(master.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        // The window is whole 900-second periods since the epoch, so the ID holds for a window; at
        // 1,800,000 s the window is 2000 and the message is "eid:2000".
        val full = mac.doFinal("eid:$window".toByteArray(Charsets.UTF_8))
        // Truncating to 8 bytes matches the exact size handle accepts from scan records.
        return full.copyOf(8)
    }

    // Time until just past the start of the next window (one second margin).
    fun msUntilNextWindow(): Long =
        EID_WINDOW_S * 1000 + 1000 - (System.currentTimeMillis() % (EID_WINDOW_S * 1000))

    fun apply(ctx: Context) {
        val scanner = ctx.getSystemService(BluetoothManager::class.java)
            ?.adapter?.bluetoothLeScanner ?: return
        // Scanner calls can throw, for example when a permission is revoked, and such failures are
        // only logged.
        try {
            // Stopping with the same PendingIntent first means repeated calls never stack scans,
            // and the scan stays off when a condition below fails.
            scanner.stopScan(pendingIntent(ctx))
            val prefs = Prefs(ctx)
            if (!prefs.helpNetwork || !prefs.registered || !hasPermissions(ctx)) return
            val filter = ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(BleBeaconService.SERVICE_UUID))
                .build()
            val settings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                .build()
            scanner.startScan(listOf(filter), settings, pendingIntent(ctx))
            Log.i(TAG, "help zoeken actief")
        } catch (e: Exception) {
            Log.w(TAG, "scan starten mislukt", e)
        }
    }

    fun handle(ctx: Context, results: List<ScanResult>) {
        val prefs = Prefs(ctx)
        val myEid = eid(ctx).toHex()
        val now = System.currentTimeMillis()
        // A missing or unparsable log becomes an empty object instead of an error.
        val log = runCatching { JSONObject(prefs.sightingLog) }.getOrDefault(JSONObject())

        val seen = results.mapNotNull { r ->
            r.scanRecord
                ?.getManufacturerSpecificData(MANUFACTURER_ID)
                ?.takeIf { it.size == 8 }
                ?.toHex()
        }.distinct()

        // optLong gives 0 for unknown IDs, so they always pass; an ID logged 4 minutes ago is
        // skipped, one logged 6 minutes ago is sent again.
        val fresh = seen.filter { it != myEid && now - log.optLong(it) > REPORT_EVERY_MS }
        if (fresh.isEmpty()) return
        fresh.forEach { log.put(it, now) }
        // Keys are copied to a list before removal; entries older than one hour are dropped.
        for (k in log.keys().asSequence().toList()) {
            if (now - log.optLong(k) > 60 * 60 * 1000) log.remove(k)
        }
        // The log is saved before the location lookup, so IDs count as reported even if no fix is
        // found and nothing is posted.
        prefs.sightingLog = log.toString()

        val loc = LocationReporter.currentBlocking(ctx) ?: return
        val body = JSONObject()
            .put(
                "location",
                JSONObject()
                    .put("lat", loc.latitude)
                    .put("lon", loc.longitude)
                    .put("accuracy", loc.accuracy)
                    .put("time", Instant.ofEpochMilli(loc.time).toString()),
            )
            .put("eids", JSONArray(fresh))
        // The response code is only logged, and a failed post leaves the IDs marked as reported.
        val res = Api.callBlocking(prefs, "POST", "/api/me/sightings", body)
        Log.i(TAG, "${fresh.size} telefoon(s) in de buurt gemeld: ${res.code}")
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
