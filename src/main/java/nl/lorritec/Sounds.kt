/*
 * Holds two fixed lists of built-in sound themes and finds the theme saved in Prefs for the alarm
 * and for the chime. It turns a theme into an android.resource URI and plays one preview at a
 * time. All preview calls share the single preview field. preview first stops any player that is
 * running, and a player that finishes clears the field only if it is still the current one.
 */
package nl.lorritec

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri

/**
 * Keuze uit meerdere ingebouwde alarm- en tjinggeluiden. De id's worden opgeslagen in
 * [Prefs.alarmSound] / [Prefs.chimeSound]; een onbekende id valt terug op het eerste geluid.
 */
object Sounds {

    /**
     * Pairs the saved id with a string resource for the label and a raw resource for the audio.
     */
    class Theme(val id: String, val labelRes: Int, val res: Int) {
        fun label(ctx: Context) = ctx.getString(labelRes)
    }

    val ALARM = listOf(
        Theme("siren", R.string.sound_siren, R.raw.alarm),
        Theme("fire", R.string.sound_fire, R.raw.alarm_fire),
        Theme("clock", R.string.sound_clock, R.raw.alarm_clock),
        Theme("pulse", R.string.sound_pulse, R.raw.alarm_pulse),
    )
    val CHIME = listOf(
        Theme("dingdong", R.string.sound_dingdong, R.raw.chime),
        Theme("bell", R.string.sound_bell, R.raw.chime_bell),
        Theme("pling", R.string.sound_pling, R.raw.chime_pling),
        Theme("triple", R.string.sound_triple, R.raw.chime_triple),
    )

    /**
     * An id that matches no entry gives the first theme in the list, here "siren".
     */
    fun alarm(ctx: Context): Theme {
        val id = Prefs(ctx).alarmSound
        return ALARM.firstOrNull { it.id == id } ?: ALARM[0]
    }

    fun chime(ctx: Context): Theme {
        val id = Prefs(ctx).chimeSound
        return CHIME.firstOrNull { it.id == id } ?: CHIME[0]
    }

    /**
     * Builds the URI from the package name and the numeric raw resource id, so MediaPlayer can
     * open it as a data source.
     */
    fun uri(ctx: Context, t: Theme): Uri =
        Uri.parse("android.resource://${ctx.packageName}/${t.res}")

    // Speler voor het voorluisteren van een geluid.
    private var preview: MediaPlayer? = null

    fun preview(ctx: Context, t: Theme) {
        stopPreview()
        val mp = MediaPlayer()
        // Any failure in setup, prepare or start releases the player and leaves no preview in
        // place.
        runCatching {
            preview = mp.apply {
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                setDataSource(ctx.applicationContext, uri(ctx, t))
                // The identity check stops this player from clearing the field when it is no
                // longer the current preview.
                setOnCompletionListener { it.release(); if (preview === it) preview = null }
                prepare()
                start()
            }
        }.onFailure { mp.release(); preview = null }
    }

    fun stopPreview() {
        preview?.let {
            // stop can throw when the player is not in a state that allows it, so the call is
            // wrapped and release still runs.
            runCatching { it.stop() }
            it.release()
        }
        preview = null
    }
}
