/*
 * Builds the list of permissions and system settings the app depends on, each as a Check holding a
 * label, an explanation, its current state and a Fix. A Fix either names runtime permissions to
 * request or carries a settings Intent to open. Entries come in a fixed order, and some appear
 * only on API levels where that permission or setting exists. Location is handled in two steps, so
 * its Fix and explanation change with what has already been granted.
 */
package nl.lorritec

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import androidx.core.content.ContextCompat

/** Controles van de rechten en instellingen die de app nodig heeft. */
object Checks {

    /**
     * ok is read once, when all() runs; call all() again after a fix to see the new state.
     */
    class Check(val label: String, val why: String, val ok: Boolean, val fix: Fix)

    /** Wat u doet om een probleem te verhelpen. */
    sealed class Fix {
        class Request(val permissions: Array<String>) : Fix()
        class Open(val intent: Intent) : Fix()
    }

    private fun granted(ctx: Context, p: String) =
        ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

    fun all(ctx: Context): List<Check> {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        val pm = ctx.getSystemService(PowerManager::class.java)
        // Points most of the settings screens at this app's own page; the Do Not Disturb access
        // screen is opened without it.
        val pkg = Uri.parse("package:${ctx.packageName}")
        val out = mutableListOf<Check>()

        // Notifications are only a runtime permission from API 33; on older releases this entry is
        // left out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            out += Check(
                ctx.getString(R.string.chk_notif), ctx.getString(R.string.chk_notif_why),
                granted(ctx, Manifest.permission.POST_NOTIFICATIONS),
                Fix.Request(arrayOf(Manifest.permission.POST_NOTIFICATIONS)),
            )
        }
        // canUseFullScreenIntent exists from API 34, so below that there is no full-screen entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            out += Check(
                ctx.getString(R.string.chk_fullscreen), ctx.getString(R.string.chk_fullscreen_why),
                nm.canUseFullScreenIntent(),
                Fix.Open(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pkg)),
            )
        }
        out += Check(
            ctx.getString(R.string.chk_overlay), ctx.getString(R.string.chk_overlay_why),
            Settings.canDrawOverlays(ctx),
            Fix.Open(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg)),
        )
        out += Check(
            ctx.getString(R.string.chk_dnd), ctx.getString(R.string.chk_dnd_why),
            nm.isNotificationPolicyAccessGranted,
            Fix.Open(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)),
        )
        out += Check(
            ctx.getString(R.string.chk_battery), ctx.getString(R.string.chk_battery_why),
            pm.isIgnoringBatteryOptimizations(ctx.packageName),
            Fix.Open(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg)),
        )
        // Always present, on every API level.
        out += locationCheck(ctx)

        out += Check(
            ctx.getString(R.string.chk_updates), ctx.getString(R.string.chk_updates_why),
            ctx.packageManager.canRequestPackageInstalls(),
            Fix.Open(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, pkg)),
        )
        out += Check(
            ctx.getString(R.string.chk_mic), ctx.getString(R.string.chk_mic_why),
            granted(ctx, Manifest.permission.RECORD_AUDIO),
            Fix.Request(arrayOf(Manifest.permission.RECORD_AUDIO)),
        )

        // All three Bluetooth permissions must be granted for ok, and the fix requests all three
        // even if some are already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val ble = arrayOf(Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
            out += Check(
                ctx.getString(R.string.chk_bt), ctx.getString(R.string.chk_bt_why),
                ble.all { granted(ctx, it) }, Fix.Request(ble),
            )
        }
        return out
    }

    // Locatie gaat in twee stappen: eerst "bij gebruik" (fine + coarse), daarna pas
    // "op de achtergrond". De fix vraagt steeds de volgende stap.
    private fun locationCheck(ctx: Context): Check {
        val fine = granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
        // Below API 29 background location is not a separate permission, so it counts as granted.
        val bg = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                granted(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

        // Example: on API 30 with fine granted and background not, the fix requests background
        // only and the text becomes chk_location_always; without fine, fine and coarse are
        // requested first.
        val fix = if (!fine)
            Fix.Request(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION))
        else
            Fix.Request(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION))

        // ok needs both steps granted.
        return Check(
            ctx.getString(R.string.chk_location),
            ctx.getString(if (fine && !bg) R.string.chk_location_always else R.string.chk_location_why),
            fine && bg,
            fix,
        )
    }
}
