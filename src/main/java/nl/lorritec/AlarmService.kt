package nl.lorritec

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Voorgrondservice die het alarm draagt. Het geluid en de zaklamp blijven in
 * [Alarm]; deze service toont de alarmnotificatie en opent de AlarmActivity.
 */
class AlarmService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Notifications.createChannels(this)
        // Alarm.start ignores repeat calls, so extra start commands do not restart sound or
        // overwrite saved settings.
        Alarm.start(this)
        // Below API 29 no foreground service type is passed.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        } else 0
        ServiceCompat.startForeground(
            this,
            1,
            Notifications.alarm(this),
            type,
        )
        // Geluid is al begonnen, dus de activity is alleen de weergave (en
        // volgt de stop-callback).
        Notifications.launch(this, Intent(this, AlarmActivity::class.java))
        // Niet opnieuw opstarten na OS-dood.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Ensures sound, torch and settings are restored whenever the service goes away.
        Alarm.stop(this)
        super.onDestroy()
    }

    companion object {
        /** Start het alarm via de voorgrondservice, met optionele boodschap. */
        fun ring(ctx: Context, message: Pair<String, String>? = null) {
            // A null message keeps any earlier one; Alarm.stop clears it.
            if (message != null) Alarm.message = message
            try {
                // Can throw when the system refuses a foreground start; the catch then runs the
                // alarm without the service.
                ContextCompat.startForegroundService(
                    ctx,
                    Intent(ctx, AlarmService::class.java),
                )
            } catch (e: Exception) {
                // Foreground service geweigerd: alarm direct starten en de
                // alarmnotificatie tonen.
                Log.w("AlarmService", "foreground service geweigerd, direct alarm", e)
                Alarm.start(ctx)
                Notifications.showAlarm(ctx)
            }
        }
    }
}
