/*
 * Plays voice messages in a short-lived foreground service. The companion's play starts the
 * service with a clip id in the intent, and each start command increments a pending counter and
 * queues the clip on a single worker thread, so clips play strictly one after another. For each
 * clip the worker downloads it into the cache directory, raises the volume through SoundOverride,
 * plays it while blocking, then restores the volume and deletes the file. When the counter reaches
 * zero the service stops itself from the main thread, and the companion listener is told when each
 * clip starts and stops.
 */
package nl.lorritec

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Speelt een spraakbericht van de server af in een eigen, kortlevende
 * voorgrond-dienst. Berichten worden na elkaar afgespeeld; de dienst stopt
 * zodra er niets meer openstaat.
 */
class VoiceService : Service() {

    /**
     * With only one thread, a clip queued while another plays waits until the first has finished.
     * shutdownNow in onDestroy interrupts the running task.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Counts clips that are queued or playing. It is raised on the main thread before execute and
     * lowered in the task's finally block, so stopping never happens while work is still open.
     */
    private val pending = AtomicInteger()
    private val main = Handler(Looper.getMainLooper())

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Notifications.createChannels(this)
        val sender = intent?.getStringExtra("sender").orEmpty()
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        } else 0
        // Runs on every start command, even one without a clip, because a service started with
        // startForegroundService has to enter the foreground.
        ServiceCompat.startForeground(
            this, 3, Notifications.voice(this, sender), type
        )

        val clip = intent?.getStringExtra("clip").orEmpty()
        val senderId = intent?.getStringExtra("senderId").orEmpty()
        // A start command without a clip only stops the service if nothing is pending. Otherwise
        // the running work stops the service when it is done.
        if (clip.isEmpty()) {
            if (pending.get() == 0) stopSelf()
            return START_NOT_STICKY
        }
        pending.incrementAndGet()
        executor.execute {
            try {
                // The listener is called on the worker thread, not the main thread.
                listener?.invoke(senderId, sender, true)
                playClip(clip)
                listener?.invoke(senderId, sender, false)
            } finally {
                // The check is repeated on the main thread. For example, pending drops from 1 to 0
                // and a stop is posted, then a new clip arrives and pending becomes 1 before the
                // post runs. The second check sees 1 and keeps the service alive.
                if (pending.decrementAndGet() == 0) main.post {
                    if (pending.get() == 0) stopSelf()
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        executor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Downloadt en speelt één spraakbericht. Blokkeert tot het afspelen
     * klaar is. Fouten komen alleen in het logboek.
     */
    private fun playClip(clip: String) {
        val prefs = Prefs(this)
        val file = File(cacheDir, "in-$clip.m4a")
        // A clip id such as "../x" would resolve outside cacheDir, so any file whose canonical
        // parent is not the cache directory is refused.
        if (file.canonicalFile.parentFile != cacheDir.canonicalFile) {
            Log.w(TAG, "ongeldige naam voor spraakbericht")
            return
        }
        val downloaded = Api.callBlocking(prefs, "GET", "/api/me/voice/clip/$clip")
        if (!downloaded.ok) {
            Log.w(TAG, "spraakbericht ophalen mislukt: ${downloaded.message}")
            return
        }
        try {
            file.writeBytes(downloaded.body)
        } catch (e: IOException) {
            Log.w(TAG, "spraakbericht opslaan mislukt", e)
            return
        }
        val loud = prefs.voiceThroughSilent
        // The loud flag picks both the alarm stream here and the alarm usage in playBlocking, so
        // the raised volume applies to the stream that is actually used.
        val override = SoundOverride(this, if (loud) AudioManager.STREAM_ALARM else AudioManager.STREAM_MUSIC)
        override.apply(prefs.voiceMaxVolume, loud)
        try {
            playBlocking(file, loud)
        } finally {
            // This runs in finally, so the volume is restored and the file is removed even if
            // playback throws.
            override.restore()
            file.delete()
        }
    }

    /** Speelt [file] blokkerend af, hoogstens twee minuten. */
    private fun playBlocking(file: File, loud: Boolean) {
        // done is only read and written while holding the finished monitor, so the wait loop sees
        // the update made by the callbacks.
        val finished = Object()
        var done = false
        val player = MediaPlayer()
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(
                        if (loud) AudioAttributes.USAGE_ALARM
                        else AudioAttributes.USAGE_MEDIA
                    )
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            player.setDataSource(file.path)
            player.setOnCompletionListener { synchronized(finished) { done = true; finished.notifyAll() } }
            player.setOnErrorListener { _, _, _ ->
                synchronized(finished) { done = true; finished.notifyAll() }
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                true
            }
            player.prepare()
            player.start()
            synchronized(finished) {
                val deadline = System.currentTimeMillis() + 120_000L
                // Waiting one second at a time re-checks both done and the deadline. Playback is
                // abandoned after 120 seconds even if no callback arrives.
                while (!done && System.currentTimeMillis() < deadline) finished.wait(1000)
            }
        } catch (e: Exception) {
            Log.w(TAG, "afspelen mislukt", e)
        } finally {
            player.release()
        }
    }

    companion object {
        private const val TAG = "VoiceService"

        /** (senderId, naam, speelt af?) — wordt aangeroepen bij begin en einde van het afspelen. */
        @Volatile
        var listener: ((String, String, Boolean) -> Unit)? = null

        // Own JVM name: the property's setter already takes setListener.
        @JvmName("changeListener")
        fun setListener(l: ((String, String, Boolean) -> Unit)?) { listener = l }

        fun play(ctx: Context, sender: String, clip: String, senderId: String = "") {
            // An empty clip never starts the service.
            if (clip.isEmpty()) return
            val intent = Intent(ctx, VoiceService::class.java)
                .putExtra("sender", sender)
                .putExtra("senderId", senderId)
                .putExtra("clip", clip)
            try {
                ContextCompat.startForegroundService(ctx, intent)
            } catch (e: Exception) {
                // Kan de dienst niet starten: toon dan alleen een melding.
                Log.w(TAG, "kan spraakbericht niet starten", e)
                Notifications.showMessage(ctx, sender, ctx.getString(R.string.sent_voice))
            }
        }
    }
}
