/*
 * Records push-to-talk voice messages for one contact and uploads them. Pressing the hold view
 * starts a MediaRecorder that writes to a cache file. Releasing it stops the recorder and POSTs
 * the file bytes to the contact's voice endpoint, while a cancelled touch throws the recording
 * away. The fields recorder, recordFile and recordStart describe the recording in progress, and
 * the ticker, the ring pulse and the incoming-speech listener all read recorder to see whether one
 * is running. The listener is registered in onResume, and onPause clears it and discards any
 * unfinished recording.
 */
package nl.lorritec

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.material.appbar.MaterialToolbar

import java.io.File

/**
 * 1-op-1 voicekanaal.
 *
 * Houd de knop ingedrukt om te praten; loslaten stuurt je bericht naar het contact.
 * Binnenkomende spraak van dit contact laat de ring pulseren.
 */
class TalkActivity : AppCompatActivity() {

    private lateinit var status: TextView
    private lateinit var hold: View
    private lateinit var ring: View
    private lateinit var holdLabel: TextView

    /**
     * Taken from the "id" extra, or empty if it is missing; used both in the upload path and to
     * filter incoming speech.
     */
    private var contactId = ""
    /**
     * Non-null only between a successful start() and the next stop(); this is the single
     * "recording now" flag.
     */
    private var recorder: MediaRecorder? = null
    private var recordFile: File? = null
    private var recordStart = 0L

    /**
     * Brings the max-duration stop and the VoiceService callbacks onto the main thread before they
     * touch views.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * The result only updates the status text; start() has already returned, so the user must
     * press again to record.
     */
    private val micPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        setStatus(getString(if (granted) R.string.talk_idle else R.string.need_permission))
    }

    private val ticker = object : Runnable {
        override fun run() {
            if (recorder == null) return
            // Elapsed whole seconds, shown as m:ss; for example 75 s becomes "1:15". The runnable
            // reposts itself every 250 ms until stop() removes it.
            val s = ((System.currentTimeMillis() - recordStart) / 1000).toInt()
            setStatus(getString(R.string.talk_recording, String.format("%d:%02d", s / 60, s % 60)))
            main.postDelayed(this, 250)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_talk)
        // Scherm aan houden zolang het voicekanaal open is.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        contactId = intent.getStringExtra("id") ?: ""
        val name = intent.getStringExtra("name") ?: ""

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = name
        toolbar.setNavigationOnClickListener { finish() }

        status = findViewById(R.id.status)
        hold = findViewById(R.id.hold)
        ring = findViewById(R.id.ring)
        holdLabel = findViewById(R.id.holdLabel)

        setStatus(getString(R.string.talk_idle))
        // Returning true consumes the whole gesture so UP and CANCEL reach this listener; CANCEL,
        // such as a touch taken over by a parent, discards the recording.
        hold.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> { v.isPressed = true; start() }
                MotionEvent.ACTION_UP -> { v.isPressed = false; stop(send = true) }
                MotionEvent.ACTION_CANCEL -> { v.isPressed = false; stop(send = false) }
            }
            true
        }
    }

    override fun onStart() { super.onStart(); AppLock.onStart(this) }
    override fun onStop() { AppLock.onStop(); super.onStop() }

    override fun onResume() {
        super.onResume()
        // An empty fromId is accepted as well as this contact's id. The listener is replaced on
        // each resume and cleared in onPause.
        VoiceService.setListener { fromId, name, added ->
            // Alleen spraak van dit contact (of zonder afzender) tonen.
            if (fromId.isNotEmpty() && fromId != contactId) return@setListener
            main.post {
                // While recording, incoming events are ignored so the recording status and ring
                // are not overwritten.
                if (recorder != null) return@post
                pulse(added)
                setStatus(if (added) getString(R.string.talk_incoming, name.ifEmpty { this.name }) else getString(R.string.talk_idle))
            }
        }
    }

    /**
     * Read from the intent on each access; used when the incoming name is empty and in the "sent"
     * message.
     */
    private val name get() = intent.getStringExtra("name") ?: ""

    override fun onPause() {
        VoiceService.setListener(null)
        // A recording still running when the screen is left is discarded, not sent.
        stop(send = false)
        super.onPause()
    }

    private fun setStatus(text: String) { status.text = text }

    /** Laat de ring pulseren zolang er spraak is. */
    private fun pulse(on: Boolean) {
        // Cancelling first stops the running pulse loop before a new animation starts.
        ring.animate().cancel()
        if (!on) { ring.animate().alpha(0f).setDuration(200).start(); return }
        ring.scaleX = 0.8f; ring.scaleY = 0.8f; ring.alpha = 1f
        // Each cycle ends at alpha 0.35, so the condition stays true and the pulse repeats until
        // another pulse() call cancels it.
        ring.animate().scaleX(1f).scaleY(1f).alpha(0.35f).setDuration(700).withEndAction {
            if (recorder != null || ring.alpha > 0f) pulse(true)
        }.start()
    }

    private fun start() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        // Any leftover recording is discarded before a new one starts.
        stop(send = false)

        val file = File(cacheDir, "out-${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val rec = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else MediaRecorder()
        try {
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioSamplingRate(22_050)
            rec.setAudioEncodingBitRate(32_000)
            rec.setMaxDuration(MAX_TALK_MS)
            rec.setOutputFile(file.path)
            // At MAX_TALK_MS (60 s) the recording is stopped and still sent, with maxReached
            // marking it valid.
            rec.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                    main.post { stop(send = true, maxReached = true) }
            }
            rec.prepare()
            rec.start()
        } catch (e: Exception) {
            // On failure nothing is stored in the fields, so a later stop() returns at once.
            rec.release(); setStatus(getString(R.string.record_failed, e.message ?: "")); return
        }
        recorder = rec; recordFile = file; recordStart = System.currentTimeMillis()

        hold.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        holdLabel.setText(R.string.talk_release)
        pulse(true)
        main.post(ticker)
    }

    private fun stop(send: Boolean, maxReached: Boolean = false) {
        // Without an active recorder this is a no-op, so a repeated call does nothing; for
        // example, ACTION_UP after the max-duration stop.
        val rec = recorder ?: return
        val file = recordFile
        // The fields are cleared before stopping, so the ticker and the pulse loop see that
        // recording has ended.
        recorder = null; recordFile = null
        main.removeCallbacks(ticker)
        holdLabel.setText(R.string.talk_hold)
        pulse(false)

        var valid = false
        // MediaRecorder.stop() throws when no usable data was written. After the max-duration
        // stop, the file still counts as valid.
        runCatching { rec.stop(); valid = true }.onFailure { valid = maxReached }
        rec.release()
        if (file == null) return
        // Sent only if requested, stopped cleanly and at least MIN_TALK_MS long; a 400 ms press is
        // deleted and shows "too short".
        if (!send || !valid || System.currentTimeMillis() - recordStart < MIN_TALK_MS) {
            file.delete(); if (send) setStatus(getString(R.string.talk_too_short)); return
        }

        hold.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        setStatus(getString(R.string.talk_sending))
        // Disabled until the upload answers, which prevents overlapping sends.
        hold.isEnabled = false
        // The whole file is read into memory and deleted before the request goes out.
        val bytes = file.readBytes()
        file.delete()
        Api.call(this, "POST", "/api/me/voice/$contactId", bytes) { r ->
            if (isFinishing) return@call
            hold.isEnabled = true
            setStatus(if (r.ok) getString(R.string.talk_sent, name) else r.message)
            // After 2.5 s the status returns to idle, unless a new recording is running or the
            // activity is finishing.
            if (r.ok) main.postDelayed({ if (recorder == null && !isFinishing) setStatus(getString(R.string.talk_idle)) }, 2500)
        }
    }

    companion object {
        private const val MIN_TALK_MS = 600
        private const val MAX_TALK_MS = 60_000

        /**
         * Starts the activity with the "id" and "name" extras that onCreate reads.
         */
        fun open(ctx: Context, id: String, name: String) {
            ctx.startActivity(
                Intent(ctx, TalkActivity::class.java)
                    .putExtra("id", id).putExtra("name", name)
            )
        }
    }
}
