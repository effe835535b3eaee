package nl.lorritec

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Laat de telefoon eenmalig trillen in een vast patroon, als alarm. */
object Buzz {

    // Twee reeksen van drie trillingen van 500 ms, gescheiden door een langere pauze.
    private val PATTERN = longArrayOf(0, 500, 200, 500, 200, 500, 700, 500, 200, 500, 200, 500)

    fun vibrate(context: Context) {
        val ctx = context.applicationContext
        // From Android 12 the vibrator is reached through VibratorManager.
        val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ctx.getSystemService(VibratorManager::class.java).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            ctx.getSystemService(Vibrator::class.java)
        }

        // Entries alternate off and on, starting with off; the leading 0 starts at once. Total
        // length is 4500 ms, and -1 plays it once.
        val effect = VibrationEffect.createWaveform(PATTERN, -1) // eenmalig, niet herhalen

        // Alarm usage in both branches; Android 13 and later take VibrationAttributes, older
        // versions AudioAttributes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            vibrator.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(effect, AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .build())
        }
    }
}
