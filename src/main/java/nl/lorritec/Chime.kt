package nl.lorritec

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log

/** Speelt het gekozen geluid af als alarm. */
object Chime {

    /** Hoe vaak het geluid wordt afgespeeld. */
    private const val REPEATS = 2

    fun play(context: Context) {
        val ctx = context.applicationContext
        val mp = MediaPlayer()
        try {
            // Counts plays including the first: with REPEATS = 2 the listener restarts once, then
            // releases the player.
            var remaining = REPEATS
            mp.apply {
                // USAGE_ALARM, niet USAGE_MEDIA.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(ctx, Sounds.uri(ctx, Sounds.chime(ctx)))
                setOnCompletionListener { mp ->
                    remaining -= 1
                    if (remaining > 0) mp.start() else mp.release()
                }
                // Synchronous; an unreadable source throws here and is caught below.
                prepare()
                start()
            }
        } catch (e: Exception) {
            // Liever onhoorbaar dan dat de app om een geluid verongelukt.
            Log.w("Chime", "geluid afspelen mislukt", e)
            mp.release()
        }
    }
}
