/*
 * Handles pushed data messages and token refreshes, but only while Prefs marks the device as
 * registered. The "cmd" field picks one action, and the other data keys (sender, text, clip, name,
 * flags) are passed to the alarm, voice, notification, location, update or logout helpers.
 * Messages without "cmd", and unknown commands, do nothing.
 */
package nl.lorritec

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives control commands pushed by the server over FCM.
 */
class FcmService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        if (!registered()) return
        val cmd = message.data["cmd"] ?: return
        val sender = message.data["sender"].orEmpty()
        when (cmd) {
            "ring" -> {
                // An empty sender becomes null, so the alarm rings with no sender and text pair;
                // otherwise the pair is the sender and the wants_to_find string.
                AlarmService.ring(this, sender.ifEmpty { null }?.let { it to getString(R.string.wants_to_find) })
                // The location report runs blocking inside this handler, after the alarm has been
                // started.
                if (Prefs(this).locationOnAlarm) LocationReporter.reportBlocking(this)
            }
            "stop" -> Alarm.stop(this)
            "voice" -> VoiceService.play(
                this,
                sender,
                message.data["clip"].orEmpty(),
                message.data["senderId"].orEmpty(),
            )
            "message" -> {
                val text = message.data["text"].orEmpty()
                val alarm = message.data["alarm"] == "1"
                // At most one branch runs: alarm beats sound and sound beats vibrate. With
                // alarm="1" and sound="1", only the alarm rings.
                when {
                    alarm -> AlarmService.ring(this, sender to text)
                    message.data["sound"] == "1" -> Chime.play(this)
                    message.data["vibrate"] == "1" -> Buzz.vibrate(this)
                }
                // The message is always shown, but asNotification is false when the alarm already
                // rang. So alarm="1" shows it with asNotification=false.
                Notifications.showMessage(this, sender, text, asNotification = !alarm)
            }
            "rename" -> {
                // A missing or blank name ends the handler before anything is saved or registered
                // again.
                val name = message.data["name"]?.takeIf { it.isNotBlank() } ?: return
                Prefs(this).deviceName = name
                // Register again so the server gets the new name.
                Registrar.register(this) { _, _ -> }
            }
            "locate" -> LocationReporter.reportBlocking(this)
            "update" -> Updater.schedule(this, replace = true)
            "info" -> Notifications.showInfo(this, message.data["text"].orEmpty())
            "loggedout" -> {
                // Both services are stopped before Prefs.logout clears the session.
                stopService(Intent(this, BleBeaconService::class.java))
                stopService(Intent(this, ListenService::class.java))
                Prefs(this).logout()
                // Signed out remotely: stop the services, clear the session and apply offline mode.
                OfflineNetwork.apply(this)
                Notifications.showInfo(
                    this,
                    getString(R.string.logged_out_elsewhere, sender.ifEmpty { getString(R.string.another_phone) })
                )
            }
        }
    }

    override fun onNewToken(token: String) {
        if (registered()) {
            // The fresh token is passed in directly, and the result callback ignores the outcome.
            Registrar.register(this, token = token) { _, _ -> }
        }
    }

    private fun registered(): Boolean = Prefs(this).registered
}
