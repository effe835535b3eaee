/*
 * Builds and posts the app's notifications: the channels, the full-screen alarm, received
 * messages, info and update notices, and the ongoing notifications the services pass to
 * startForeground. post recreates the channels before every notify, so a notification can appear
 * before any service has called createChannels. Each kind goes out under its fixed id, so a newer
 * one replaces the older one of the same kind instead of stacking.
 */
package nl.lorritec

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * Alle meldingen van de app: de kanalen, de alarmmelding en de doorlopende meldingen van de
 * diensten. Vaste id's: 1 alarm (Alarm.stopInternal ruimt die op), 2 berichten, 3 spraak,
 * 4 baken, 5 luisteren, 6 info, 7 update.
 */
object Notifications {
    private const val TAG = "Notifications"
    private const val CH_ALARM = "alarm"
    private const val CH_MESSAGES = "messages"
    private const val CH_VOICE = "voice"
    private const val CH_LISTEN = "listen"
    private const val CH_BLE = "ble"
    private const val CH_INFO = "info"

    /**
     * Kept in memory only, so it restarts at 0 in each process; the first message gets 1.
     */
    private var nextMessageId = 0

    fun createChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Het alarmkanaal mag door Niet storen heen; het geluid speelt Alarm zelf af.
        val alarm = NotificationChannel(CH_ALARM, ctx.getString(R.string.ch_alarm), NotificationManager.IMPORTANCE_HIGH).apply {
            description = ctx.getString(R.string.ch_alarm_desc)
            setBypassDnd(true)
            setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        // Creating channels that already exist does no harm, which lets post call this every time;
        // the system keeps the importance a channel was first created with.
        nm.createNotificationChannels(listOf(
            alarm,
            NotificationChannel(CH_MESSAGES, ctx.getString(R.string.ch_messages), NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(CH_VOICE, ctx.getString(R.string.ch_voice), NotificationManager.IMPORTANCE_LOW),
            NotificationChannel(CH_LISTEN, ctx.getString(R.string.ch_listen), NotificationManager.IMPORTANCE_MIN),
            NotificationChannel(CH_BLE, ctx.getString(R.string.ch_ble), NotificationManager.IMPORTANCE_MIN),
            NotificationChannel(CH_INFO, ctx.getString(R.string.ch_info), NotificationManager.IMPORTANCE_DEFAULT),
        ))
    }

    /**
     * The request code keeps the PendingIntents of different notifications apart.
     * FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same code, and
     * FLAG_IMMUTABLE stops others from filling it in.
     */
    private fun open(ctx: Context, code: Int, intent: Intent): PendingIntent =
        PendingIntent.getActivity(ctx, code, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun app(ctx: Context) = Intent(ctx, MainActivity::class.java)

    private fun builder(ctx: Context, channel: String) =
        NotificationCompat.Builder(ctx, channel).setSmallIcon(R.drawable.ic_stat_notify)

    private fun post(ctx: Context, id: Int, n: Notification) {
        createChannels(ctx)
        ctx.getSystemService(NotificationManager::class.java).notify(id, n)
    }

    /** De alarmmelding: volledig scherm naar de AlarmActivity, met de boodschap als die er is. */
    fun alarm(ctx: Context): Notification {
        // As a full-screen intent, this can bring AlarmActivity up over the lock screen instead of
        // only showing a notification.
        val screen = open(ctx, 1, Intent(ctx, AlarmActivity::class.java))
        // Without Alarm.message, the app name and the tap-to-stop hint are shown.
        val (title, text) = Alarm.message ?: (ctx.getString(R.string.app_name) to ctx.getString(R.string.tap_stop))
        return builder(ctx, CH_ALARM)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setFullScreenIntent(screen, true)
            .setContentIntent(screen)
            .build()
    }

    /** Zelfde melding, zonder de dienst geplaatst. */
    fun showAlarm(ctx: Context) = post(ctx, 1, alarm(ctx))

    /** Opent een scherm vanuit de achtergrond; weigert het systeem, dan alleen een logregel. */
    fun launch(ctx: Context, intent: Intent) {
        try {
            // NEW_TASK is needed because ctx need not be an activity.
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Log.w(TAG, "scherm openen geweigerd", e)
        }
    }

    /** Elk ontvangen bericht gaat in de [Inbox]; de melding toont wat daar staat. */
    fun showMessage(ctx: Context, sender: String, text: String, asNotification: Boolean = true) {
        // The message is stored even when asNotification is false, so the inbox has it either way.
        Inbox.add(Inbox.Message(++nextMessageId, sender, text, System.currentTimeMillis()))
        if (!asNotification) return
        val style = NotificationCompat.InboxStyle()
        // Lists every inbox message, so the single notification with id 2 shows the whole list and
        // replaces the previous one.
        Inbox.all().forEach { style.addLine("${it.sender}: ${it.text}") }
        post(ctx, 2, builder(ctx, CH_MESSAGES)
            .setContentTitle(sender)
            .setContentText(text)
            .setStyle(style)
            .setAutoCancel(true)
            .setContentIntent(open(ctx, 2, app(ctx)))
            .build())
    }

    fun showInfo(ctx: Context, text: String) = post(ctx, 6, builder(ctx, CH_INFO)
        .setContentTitle(ctx.getString(R.string.app_name))
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setAutoCancel(true)
        .setContentIntent(open(ctx, 6, app(ctx)))
        .build())

    fun showUpdate(ctx: Context, title: String, text: String, intent: Intent) = post(ctx, 7, builder(ctx, CH_INFO)
        .setContentTitle(title)
        .setContentText(text)
        .setAutoCancel(true)
        .setContentIntent(open(ctx, 7, intent))
        .build())

    /**
     * All ongoing notifications use request code 0 and open the main screen; setOngoing keeps the
     * user from swiping them away.
     */
    private fun ongoing(ctx: Context, channel: String, text: String): Notification = builder(ctx, channel)
        .setContentTitle(ctx.getString(R.string.app_name))
        .setContentText(text)
        .setOngoing(true)
        .setContentIntent(open(ctx, 0, app(ctx)))
        .build()

    fun listen(ctx: Context, text: String) = ongoing(ctx, CH_LISTEN, text)

    fun voice(ctx: Context, sender: String) = ongoing(ctx, CH_VOICE, ctx.getString(R.string.is_talking, sender))

    fun ble(ctx: Context, text: String) = ongoing(ctx, CH_BLE, text)

    /** Werkt de doorlopende melding van het baken bij. */
    fun updateBle(ctx: Context, text: String) = post(ctx, 4, ble(ctx, text))
}
