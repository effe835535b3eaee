package nl.lorritec

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

/**
 * Luistert naar klappen en roept de alarm-service als dat gebeurt.
 *
 * Na elk herkend geklap en tijdens een alarm geldt een wachttijd, zodat er
 * niet steeds opnieuw een alarm afgaat.
 */
class ListenService : Service() {

    private var worker: Thread? = null
    @Volatile private var running = false
    private val main = Handler(Looper.getMainLooper())

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Notifications.createChannels(this)
        val prefs = Prefs(this)
        // Start altijd op de voorgrond, want de service heet zo; daarna beslissen
        // we of we echt luisteren of stoppen.
        // Vanaf Android 11 geven we het type microfoon mee; lager dan dat
        // geven we geen type op.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0
        try {
            ServiceCompat.startForeground(
                this, 5,
                Notifications.listen(this, getString(R.string.listening_claps)), type
            )
        } catch (e: Exception) {
            // Op de voorgrond zetten kan vanuit de achtergrond geweigerd worden;
            // zodra de app zichtbaar wordt, wordt dit opnieuw gestart.
            Log.w(TAG, "kan niet op de voorgrond starten", e)
            stopSelf()
            return START_NOT_STICKY
        }

        // Eventueel vorige lus (bijv. er is een permissie bijgekomen): weg,
        // en dan pas nieuw starten — anders drukken twee microfoonlezers
        // op hetzelfde ding.
        running = false
        // Give the previous loop at most 500 ms to notice running=false and release its recorder.
        // If it takes longer, the new loop starts anyway.
        worker?.join(500)

        if (!wanted(this)) { stopSelf(); return START_NOT_STICKY }

        running = true
        // The loop blocks in record.read, so it runs on its own thread and not on the main thread.
        worker = thread(name = "listen") { listen() }
        // START_STICKY: if the process is killed, the service is recreated and onStartCommand runs
        // again. That repeats the foreground start and the wanted() check.
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun listen() {
        val minBuf = AudioRecord.getMinBufferSize(
            SoundDetector.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // A minBuf below 2048, including a negative error code from getMinBufferSize, is replaced
        // by 2048 bytes.
        val record = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC, SoundDetector.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, 2048)
            )
        } catch (e: Exception) {
            Log.w(TAG, "microfoon niet beschikbaar", e); return
        }

        // Tot dit tijdstip wordt er niets herkend.
        var cooldownUntil = 0L

        val detector = SoundDetector {
            val now = System.currentTimeMillis()
            // Wekken zelf is geen klap, en een tweede alarm hierbovenop is
            // alleen herrie: de gebruiker is er al. We laten de microfoon dus
            // gewoon lopen, zodat daarna vanzelf weer geluisterd wordt.
            if (now >= cooldownUntil && !Alarm.isRunning) {
                // A clap at t blocks the next recognition until t + 20000 ms.
                cooldownUntil = now + COOLDOWN_MS
                Log.i(TAG, "klappen herkend")
                // AlarmService.ring is posted to the main looper, because this code runs on the
                // listen thread.
                main.post {
                    AlarmService.ring(
                        this@ListenService,
                        getString(R.string.app_name) to getString(R.string.clapped)
                    )
                }
            }
        }

        // 512 samples at 16000 Hz is 32 ms of audio per read.
        val buf = ShortArray(SoundDetector.FRAME)
        try {
            record.startRecording()
            while (running) {
                val read = record.read(buf, 0, buf.size)
                if (read > 0) {
                    // The microphone keeps being read during an alarm, but the samples are
                    // dropped. Each read moves the cooldown to 5 s past now, so recognition
                    // resumes about 5 s after the alarm ends.
                    if (Alarm.isRunning) {
                        // Tijdens en vlak na een alarm wordt niets herkend.
                        cooldownUntil = System.currentTimeMillis() + AFTER_ALARM_MS
                        continue
                    }
                    if (System.currentTimeMillis() >= cooldownUntil) detector.feed(buf, read)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "luisteren gestopt", e)
        } finally {
            // stop can throw if recording never started. runCatching makes sure release still
            // runs.
            runCatching { record.stop() }
            record.release()
        }
    }

    companion object {
        private const val TAG = "ListenService"
        // Wachttijd na herkend geklap
        private const val COOLDOWN_MS = 20_000L
        // Wachttijd na een lopend alarm
        private const val AFTER_ALARM_MS = 5_000L

        /** Moet er geluisterd worden? */
        fun wanted(ctx: Context): Boolean {
            val prefs = Prefs(ctx)
            // Listening requires both registration and the clap setting, checked before the
            // permission.
            if (!prefs.registered || !prefs.listenClap) return false
            return ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        }

        /** Zet de service aan of uit volgens de voorkeuren. */
        fun apply(ctx: Context) {
            val intent = Intent(ctx, ListenService::class.java)
            if (wanted(ctx)) {
                // Starten vanuit de achtergrond kan geweigerd worden.
                try {
                    ContextCompat.startForegroundService(ctx, intent)
                } catch (e: Exception) {
                    Log.w(TAG, "luisteren kan nu niet starten (open de app)", e)
                }
            } else {
                // Stopping the service sets running=false in onDestroy, which ends the loop.
                ctx.stopService(intent)
            }
        }
    }
}
