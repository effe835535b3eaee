/*
 * Checks clap detection in ListenService by feeding the shadow microphone a scripted signal, then
 * asserts that two double claps ring the alarm only once.
 */
package nl.lorritec

import android.Manifest
import nl.lorritec.stubs.HostApplication.Companion.runStartedServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class ListenServiceTest {

    @After
    fun silence() { ShadowAudioRecord.clearSource(); app().stopService(android.content.Intent(app(), ListenService::class.java)) }

    @Suppress("DEPRECATION")
    @Test
    fun twoClapsRingTheAlarmOnceWithTheCooldown() {
        signIn()
        prefs().listenClap = true
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Microphone: quiet room, two claps 320 ms apart, and the same again at once.
        val script = listOf(20, -1, 9, -1, 20, -1, 9, -1).flatMap { if (it < 0) listOf(8000) else List(it) { 100 } }
        // Each script entry answers one read: 20 reads at level 100, one at 8000, 9 at 100, one at
        // 8000, and then the same again. Past the end, every read returns 100 after a 2 ms pause.
        // frame counts the reads.
        var frame = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                val level = script.getOrElse(frame++) { Thread.sleep(2); 100 }
                // Alternating the sign per sample gives a square wave at the level's amplitude,
                // e.g. 8000, -8000, 8000.
                for (i in off until off + size) a[i] = (if (i % 2 == 0) level else -level).toShort()
                return size
            }
        })
        ListenService.apply(app())
        val service = runStartedServices().single() as ListenService
        // The service runs in the foreground with notification id 5.
        assertEquals(5, shadowOf(service).lastForegroundNotificationId)
        waitFor("the alarm") { Alarm.message != null }
        assertEquals("LorriTec" to "Clapping heard", Alarm.message)
        // Waiting 50 reads past the script ensures the second clap pair was processed before
        // services are counted.
        waitFor("all frames heard") { frame > script.size + 50 }
        // Drains every started service; AlarmService must be the only one, so the second double
        // clap rang nothing.
        val rings = generateSequence { shadowOf(app()).nextStartedService }.map { it.component?.className }.toList()
        assertEquals(listOf(AlarmService::class.java.name), rings)
        Alarm.stop(app())
    }
}
