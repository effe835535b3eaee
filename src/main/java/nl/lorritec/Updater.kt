package nl.lorritec

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

/**
 * Controleert bij de server of er een nieuwere app-versie is en biedt die
 * via de PackageInstaller ter installatie aan.
 */
object Updater {

    private const val WORK = "app-update"
    private const val TAG = "Updater"

    /** Hoe lang een geblokkeerde installatie van dezelfde versie wordt
     *  overgeslagen bij automatische controles. */
    private const val BLOCKED_RETRY_MS = 1800000L

    /** Plant een eenmalige controle zodra er netwerk is; [replace] vervangt
     *  een al geplande controle in plaats van die te laten staan. */
    fun schedule(ctx: Context, replace: Boolean = false) {
        // An unregistered device never queues a check, so no update request is made before
        // registration.
        if (!Prefs(ctx).registered) return
        val request = OneTimeWorkRequest.Builder(UpdateWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()
        // KEEP leaves an already queued check in place, so repeated calls do not restart it.
        // REPLACE cancels it and queues a fresh one.
        val policy = if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP
        WorkManager.getInstance(ctx).enqueueUniqueWork(WORK, policy, request)
    }

    fun currentVersion(ctx: Context): Long =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode

    /** Wat draait op de server? null bij een mislukte controle. */
    fun latest(ctx: Context): Pair<Long, String>? {
        val prefs = Prefs(ctx)
        val result = Api.callBlocking(prefs, "GET", "/api/me/app/version")
        if (!result.ok) return null
        return result.json.optLong("versionCode") to result.json.optString("versionName")
    }

    sealed class Check {
        data object UpToDate : Check()
        data object Skipped : Check()
        data class Installing(val name: String) : Check()
        data class NeedsPermission(val name: String) : Check()
        data class Failed(val message: String) : Check()
    }

    /**
     * Vraagt de versie-info op en installeert een nieuwere versie als dat
     * mag. Zonder installatierecht volgt een melding (niet bij [manual]).
     * [manual] negeert ook een recent geblokkeerde installatie.
     */
    fun checkAndInstall(ctx: Context, manual: Boolean = false): Check {
        val prefs = Prefs(ctx)
        val result = Api.callBlocking(prefs, "GET", "/api/me/app/version")
        if (!result.ok) return Check.Failed(result.message)
        // optLong gives 0 when versionCode is missing, so a reply without it always counts as up
        // to date.
        val offered = result.json.optLong("versionCode")
        val offeredName = result.json.optString("versionName")
        // A lower version code from the server is also treated as up to date, so a downgrade is
        // never installed.
        if (offered <= currentVersion(ctx)) return Check.UpToDate
        // Een recent geblokkeerde versie wordt automatisch even overgeslagen,
        // behalve bij een handmatige controle.
        if (!manual
            && offered == prefs.updateBlockedVersion
            && System.currentTimeMillis() - prefs.updateBlockedAt < BLOCKED_RETRY_MS
        ) return Check.Skipped

        // Automatic checks post a notification that opens this package's install-permission
        // screen. Manual checks only return NeedsPermission and leave it to the caller.
        if (!ctx.packageManager.canRequestPackageInstalls()) {
            if (!manual) {
                Notifications.showUpdate(
                    ctx, ctx.getString(R.string.update_available, offeredName),
                    ctx.getString(R.string.update_allow_install),
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${ctx.packageName}")
                    )
                )
            }
            return Check.NeedsPermission(offeredName)
        }

        // Een te kleine download is geen bruikbare APK.
        val download = Api.callBlocking(prefs, "GET", "/api/me/app/apk")
        // A successful reply whose body is under 100,000 bytes is still rejected and never reaches
        // the installer.
        if (!download.ok || download.body.size < 100_000) {
            Log.w(TAG, "downloaden mislukt: ${download.message}")
            return Check.Failed(download.message)
        }
        install(ctx, download.body, offeredName, offered)
        return Check.Installing(offeredName)
    }

    private fun install(ctx: Context, data: ByteArray, name: String, version: Long) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL
        ).apply {
            setAppPackageName(ctx.packageName)
            // USER_ACTION_NOT_REQUIRED exists only from API 31, so older releases do not set it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val sessionId = installer.createSession(params)
        // Stored before anything is written, so the version is recorded even if writing or
        // committing throws.
        Prefs(ctx).pendingUpdateVersion = version
        try { installer.openSession(sessionId).use { session ->
            session.openWrite("app.apk", 0, data.size.toLong()).use { out ->
                out.write(data)
                // Flushes the APK bytes to storage before commit hands the session to the
                // installer.
                session.fsync(out)
            }
            val intent = Intent(ctx, UpdateReceiver::class.java)
                .putExtra("versionName", name)
            // The sessionId request code keeps one PendingIntent per session. FLAG_MUTABLE lets
            // the installer add its status extras to the broadcast.
            val pending = PendingIntent.getBroadcast(
                ctx, sessionId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            session.commit(pending.intentSender)
        } } catch (e: Exception) {
            // A session that was not committed is abandoned, so no staged data is left behind.
            installer.abandonSession(sessionId)
            throw e
        }
        Log.i(TAG, "update $name aangeboden aan installer")
    }
}
