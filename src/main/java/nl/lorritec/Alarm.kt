/*
 * Runs one alarm at a time, started and stopped from any thread but always handled on the main
 * looper. When it starts, it holds a timed wake lock, lets all interruptions through, raises the
 * alarm stream to its maximum and plays a looping sound. It also vibrates on a repeating pattern
 * and strobes the torch. The previous volume and interruption filter are saved in fields, and
 * stopInternal puts them back, clears the alarm notification, stops AlarmService and then calls
 * the stop listeners. The isRunning flag turns repeated start or stop calls into no-ops, and
 * autoStop ends the alarm after three minutes.
 */
package nl.lorritec

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.core.app.NotificationManagerCompat

/**
 * Speelt het gekozen alarmgeluid, laat de zaklamp knipperen en trilt,
 * ongeacht stille modus/do-niet-storen (USAGE_ALARM, alarm-stream op max).
 *
 * De AlarmActivity is alleen de weergave en krijgt een
 * stop-callback via [addStopListener].
 */
object Alarm {

    private const val TAG = "Alarm"
    // Veiligheidsgrens: stop zelf na 3 minuten.
    private const val MAX_DURATION_MS = 3 * 60 * 1000L
    /**
     * The torch is toggled every 120 ms, so one full on-off flash takes 240 ms.
     */
    private const val STROBE_MS = 120L

    /**
     * Every posted task (start, stop, strobe, autoStop) runs on the main thread, so these fields
     * are only touched there and need no locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A set, so adding the same lambda instance twice still calls it only once per stop.
     */
    private val listeners = mutableSetOf<() -> Unit>()
    private val alarmAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    var isRunning = false
        private set

    /** Boodschap die in de AlarmActivity wordt getoond. */
    @Volatile
    var message: Pair<String, String>? = null

    private var appContext: Context? = null

    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * A value of 0 means no filter was saved; stopInternal restores only a non-zero filter other
     * than INTERRUPTION_FILTER_ALL.
     */
    private var savedFilter = 0
    /**
     * A value of -1 means no volume was saved and nothing will be restored.
     */
    private var savedVolume = -1
    private var torchId: String? = null
    private var cameraManager: CameraManager? = null
    private var torchOn = false

    fun addStopListener(l: () -> Unit) { listeners.add(l) }
    fun removeStopListener(l: () -> Unit) { listeners.remove(l) }

    /** Veilig te bellen vanaf elke thread; handelt nooit twee keer dezelfde start of stop af. */
    fun start(context: Context) = onMain { startInternal(context.applicationContext) }
    fun stop(context: Context) = onMain { stopInternal(context.applicationContext) }

    private fun onMain(block: () -> Unit) {
        // On the main thread the block runs at once, so a start followed by a stop there is
        // handled in order; other threads post it.
        if (Looper.myLooper() === Looper.getMainLooper()) block() else handler.post(block)
    }

    @Suppress("DEPRECATION")
    private fun startInternal(ctx: Context) {
        if (isRunning) return
        isRunning = true
        appContext = ctx
        Log.i(TAG, "alarm start")

        // CPU wakker houden tot net na de veiligheidsgrens.
        val pm = ctx.getSystemService(PowerManager::class.java)
        // The timeout is 180000 + 10000 = 190000 ms, so the lock also lapses by itself 10 s after
        // autoStop.
        wakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "vmt:alarm",
        ).also { it.acquire(MAX_DURATION_MS + 10_000) }

        val notifManager = ctx.getSystemService(NotificationManager::class.java)
        // Without policy access, setInterruptionFilter would throw, so the filter is saved and
        // changed only when access is granted.
        if (notifManager.isNotificationPolicyAccessGranted) {
            savedFilter = notifManager.currentInterruptionFilter
            if (savedFilter != NotificationManager.INTERRUPTION_FILTER_ALL) {
                notifManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
            }
        }

        val audio = ctx.getSystemService(AudioManager::class.java)
        try {
            // The volume is saved before it is raised; if only setStreamVolume fails, the saved
            // value is still restored on stop.
            savedVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM)
            audio.setStreamVolume(
                AudioManager.STREAM_ALARM,
                audio.getStreamMaxVolume(AudioManager.STREAM_ALARM),
                0,
            )
        } catch (e: SecurityException) {
            Log.w(TAG, "volume niet aan te passen", e)
        }
        // If no player can be made for the chosen sound, the default alarm ringtone is tried; if
        // that also fails, player stays null and only vibration and strobe run.
        player = createPlayer(ctx, Sounds.uri(ctx, Sounds.alarm(ctx)))
            ?: createPlayer(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))

        startVibration(ctx)
        startStrobe(ctx)

        handler.postDelayed(autoStop, MAX_DURATION_MS)
    }

    /**
     * Uses synchronous prepare; on any failure the player is released so no native player is left
     * behind.
     */
    private fun createPlayer(ctx: Context, uri: Uri?): MediaPlayer? {
        if (uri == null) return null
        val mp = MediaPlayer()
        return try {
            mp.apply {
                setAudioAttributes(alarmAttributes)
                setDataSource(ctx, uri)
                isLooping = true
                setVolume(1f, 1f)
                prepare()
                start()
            }
        } catch (e: Exception) {
            Log.e(TAG, "geluid starten mislukt voor $uri", e)
            mp.release()
            null
        }
    }

    @Suppress("DEPRECATION")
    private fun startVibration(ctx: Context) {
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ctx.getSystemService(VibratorManager::class.java).defaultVibrator
        } else {
            ctx.getSystemService(Vibrator::class.java)
        }.also { v ->
            val pattern = VibrationEffect.createWaveform(longArrayOf(0, 800, 400), 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                v.vibrate(
                    pattern,
                    VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM),
                )
            } else {
                v.vibrate(pattern, alarmAttributes)
            }
        }
    }

    private val strobe: Runnable = object : Runnable {
        override fun run() {
            // Without a torch camera the chain ends here and is not rescheduled.
            val id = torchId ?: return
            torchOn = !torchOn
            try {
                cameraManager?.setTorchMode(id, torchOn)
            } catch (e: Exception) {
                Log.w(TAG, "zaklamp niet beschikbaar", e)
                return // niet opnieuw plannen
            }
            handler.postDelayed(this, STROBE_MS)
        }
    }

    private fun startStrobe(ctx: Context) {
        val cm = ctx.getSystemService(CameraManager::class.java)
        // Picks the first camera that reports a flash; any error leaves torchId null, and then no
        // strobe is posted.
        torchId = try {
            cm.cameraIdList.firstOrNull { id ->
                cm.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }
        } catch (e: Exception) {
            null
        }
        cameraManager = cm
        if (torchId != null) handler.post(strobe)
    }

    /**
     * A Runnable has no context of its own, so the one stored at start is used.
     */
    private val autoStop = Runnable {
        appContext?.let { stopInternal(it) }
    }

    private fun stopInternal(ctx: Context) {
        if (!isRunning) return
        isRunning = false
        Log.i(TAG, "alarm stop")
        // Callbacks are removed first so a pending strobe cannot turn the torch back on after it
        // is switched off below.
        handler.removeCallbacks(autoStop)
        handler.removeCallbacks(strobe)

        // stop() can throw in some player states; release still follows.
        player?.run { try { stop() } catch (e: Exception) {}; release() }
        player = null
        vibrator?.cancel()
        vibrator = null
        torchId?.let { try { cameraManager?.setTorchMode(it, false) } catch (e: Exception) {} }
        torchId = null
        torchOn = false
        if (savedVolume >= 0) {
            try {
                ctx.getSystemService(AudioManager::class.java)
                    .setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0)
            } catch (e: SecurityException) {
                // Volume terugzetten niet toegestaan; negeren.
            }
            savedVolume = -1
        }
        val notifManager = ctx.getSystemService(NotificationManager::class.java)
        if (savedFilter != 0 && savedFilter != NotificationManager.INTERRUPTION_FILTER_ALL &&
            notifManager.isNotificationPolicyAccessGranted
        ) {
            notifManager.setInterruptionFilter(savedFilter)
        }
        savedFilter = 0
        // The timed lock may already have expired, and isHeld keeps release from being called on a
        // lock that is not held.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        message = null

        // Alarmnotificatie opruimen en de voorgrondservice stoppen.
        NotificationManagerCompat.from(ctx).cancel(1)
        // AlarmService.onDestroy calls Alarm.stop again; the isRunning guard makes that a no-op.
        ctx.stopService(Intent(ctx, AlarmService::class.java))

        // A copy is iterated so a listener can add or remove listeners while it is being called.
        listeners.toList().forEach { it() }
    }
}
