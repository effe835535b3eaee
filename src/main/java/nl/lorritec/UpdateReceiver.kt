/*
 * Reacts to the status broadcast of a PackageInstaller session whose intent carries a
 * "versionName" extra. When user confirmation is needed, it both notifies and opens the system
 * install dialog. When a failure is not about a duplicate package, it records the pending version
 * as blocked, with a timestamp, in Prefs and shows a failure notification.
 */
package nl.lorritec

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import android.util.Log

/**
 * Verwerkt de status van een installatie via PackageInstaller.
 *
 * - PENDING_USER_ACTION: melding met de installatiedialoog, en de dialoog wordt
 *   ook direct geopend.
 * - SUCCESS: alleen gelogd.
 * - Mislukking (behalve "Duplicate package"): de versie wordt als geblokkeerd
 *   onthouden en er komt een melding met wat er is gebeurd.
 */
class UpdateReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        val version = intent.getStringExtra("versionName") ?: ""
        // A missing status defaults to STATUS_FAILURE, so it falls into the failure branch.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        )

        when (status) {
            PackageInstaller.STATUS_SUCCESS ->
                Log.i("UpdateReceiver", "bijgewerkt naar $version")
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    // NEW_TASK is required because this Intent is started from a receiver context
                    // rather than an activity.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    Notifications.showUpdate(
                        ctx,
                        ctx.getString(R.string.update_ready, version),
                        ctx.getString(R.string.tap_to_update),
                        confirm
                    )
                    // The dialog is opened right away, and the notification stays as a way back to
                    // it.
                    Notifications.launch(ctx, confirm)
                }
            }
            else -> {
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
                Log.w("UpdateReceiver", "update mislukt: $msg")
                // A "Duplicate package" failure is only logged, with no blocking and no
                // notification.
                if (msg.contains("Duplicate package", true)) return

                val p = Prefs(ctx)
                // Copies whatever pendingUpdateVersion holds into updateBlockedVersion and stamps
                // the current time.
                p.updateBlockedVersion = p.pendingUpdateVersion
                p.updateBlockedAt = System.currentTimeMillis()

                // Installatie door het systeem geblokkeerd: verwijs naar de beveiligingsinstellingen.
                if (msg.contains("unknown source", true) || msg.contains("blocked", true)) {
                    Notifications.showUpdate(
                        ctx,
                        ctx.getString(R.string.update_blocked, version),
                        ctx.getString(R.string.update_blocked_msg),
                        Intent(Settings.ACTION_SECURITY_SETTINGS)
                    )
                } else {
                    // Any other failure shows the installer's message, or try_later when it is
                    // empty; tapping opens MainActivity.
                    Notifications.showUpdate(
                        ctx,
                        ctx.getString(R.string.update_failed, version),
                        msg.ifEmpty { ctx.getString(R.string.try_later) },
                        Intent(ctx, MainActivity::class.java)
                    )
                }
            }
        }
    }
}
