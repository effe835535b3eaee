package nl.lorritec

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Volledig scherm bovenop de keyguard. Laat de schermkleur knipperen en heeft
 * precies een knop om te stoppen. Het geluid, de trilling en de zaklamp draaien
 * in [Alarm]; deze activity is alleen de weergave en sluit zichzelf zodra het
 * alarm stopt.
 */
class AlarmActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())
    private val colors = intArrayOf(
        Color.rgb(230, 0, 0),
        Color.WHITE,
        Color.rgb(0, 60, 255),
        Color.WHITE,
    )
    private var colorIndex = 0
    private lateinit var root: View

    private val flash = object : Runnable {
        override fun run() {
            // With four colours and 150 ms per step, the full red, white, blue, white cycle takes
            // 600 ms.
            root.setBackgroundColor(colors[colorIndex++ % colors.size])
            handler.postDelayed(this, 150)
        }
    }
    // Sluit de activity zodra het alarm stopt.
    private val onStopped: () -> Unit = { finish() }
    // Sluit de activity als het alarm niet (meer) loopt.
    private val closeIfIdle = Runnable { if (!Alarm.isRunning) finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27+ has dedicated methods; older versions need the window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // 1f forces full brightness for this window only.
        window.attributes = window.attributes.apply { screenBrightness = 1f }

        setContentView(R.layout.activity_alarm)
        root = findViewById(R.id.root)
        // Stopping the alarm fires onStopped, which finishes this activity.
        findViewById<Button>(R.id.stop).setOnClickListener { Alarm.stop(this) }

        // Volledig-scherm knipperen: systeembalken weg.
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onStart() {
        super.onStart()
        Alarm.message?.let { (title, body) ->
            findViewById<TextView>(R.id.title).apply {
                text = "$title:\n$body"
                textSize = 34f
            }
        }
        // Paired with removal in onStop, so a stopped activity never receives finish callbacks.
        Alarm.addStopListener(onStopped)
        handler.post(flash)
    }

    override fun onResume() {
        super.onResume()
        // Na 1 s sluiten als het alarm intussen al gestopt is.
        handler.postDelayed(closeIfIdle, 1000)
    }

    override fun onPause() {
        // Paired with onResume so a paused activity does not close itself.
        handler.removeCallbacks(closeIfIdle)
        super.onPause()
    }

    override fun onStop() {
        handler.removeCallbacks(flash)
        Alarm.removeStopListener(onStopped)
        super.onStop()
    }
}
